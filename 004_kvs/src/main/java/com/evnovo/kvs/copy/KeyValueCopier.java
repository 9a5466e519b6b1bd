/*
 * Walks every row of the source key store's id tree. For each row it opens the index named there,
 * copies that index's tree into the partition copier chosen by the row's parentRef, and copies the
 * row into the destination root bucket with RP set to the new root. After all rows, the id and
 * name trees are copied through rootTarget and registered at 128 and 136. The caller must fill
 * partitions and assign rootState and rootTarget before copy().
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.index.records.Columns;
import com.evnovo.kvs.index.records.NodeRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.kv.cursor.IndexHandle;
import com.evnovo.kvs.kv.cursor.IndexOpener;
import com.evnovo.kvs.store.Datastore;

import java.util.HashMap;

/**
 * Copies the key-value indexes (the I8B table, roots at 128/136): the tree of each
 * index into the partition of its bucket, and its row with the new root (RP).
 */
public class KeyValueCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;

	private PageAccessor srcTable;
	private PageAccessor dstTable;
	private Remapper entityCopier;
	private IndexOpener opener;

	public PointerTable commonState;
	public PointerTable rootState;
	public HashMap<Long, PartitionCopyState> partitions;
	public CopyTarget rootTarget;

	public KeyValueCopier(Datastore src, Datastore dst) {
		srcDatastore = src.ds_controller;
		dstDatastore = dst.ds_controller;

		srcTable = srcDatastore.tableStore.getRootBucket();
		dstTable = dstDatastore.tableStore.getRootBucket();

		entityCopier = new Remapper(srcTable, dstTable);
		opener = new IndexOpener(srcDatastore);
	}

	public void copy() {
		long n = 0;

		IndexQuery idTree = srcDatastore.keyStore.getIdTree();
		// This is the column id of RP in the key store's context, where each copied row receives
		// its new root.
		int rp = srcDatastore.keyStore.store.indexSet.context.getPropertyId(Columns.rpKey);

		KeyCursor c = idTree.scanAllKeys();
		while (c.hasNext()) {
			IdxKey key = (IdxKey) c.next();
			NodeRecord rec = NodeRecord.fromEntity(srcDatastore.keyStore.store.findEntity(key, idTree));

			// The root stays -1, and -1 is written to RP, when the index cannot be opened or has
			// neither a stored nor a logged root.
			long root = -1;
			IndexHandle index = opener.open(rec.nodeName);
			// a root still in the redo log counts as well as the stored one
			Long pending = srcDatastore.keyAllocator.allocate(new ByteLongIntKey((byte) 8, rec.nodeId, 0));
			if (index != null && (rec.rootPos != -1 || pending != null)) {
				// partitions needs an entry for every parentRef that reaches this line; a missing
				// entry throws NullPointerException.
				PartitionCopyState partition = partitions.get(rec.parentRef);
				// This is the offset in that partition's bucket. Each partition advances its own
				// startOffset independently.
				root = partition.copier.copyTree(index.context);
			}

			IntObjectList override = new IntObjectList();
			override.put(rp, root);
			copyEntity(key.ptr_entity, override);
			n++;
		}

		// With no rows, pointers 128 and 136 are not written.
		if (n == 0) {
			return;
		}

		long idRoot = rootTarget.copyIndex(srcDatastore.keyStore.getIdTree());
		long nameRoot = rootTarget.copyIndex(srcDatastore.keyStore.getNameTree());

		dstTable.pointerTable.putPointer(128L, idRoot);
		dstTable.pointerTable.putPointer(136L, nameRoot);
	}

	private void copyEntity(long pointer, IntObjectList override) {
		long old_offset = srcTable.pointerTable.allocatePointer(pointer);
		Record node = srcTable.datastore.readRecord(old_offset);
		long new_offset = entityCopier.remap(node, override);

		long new_ptr = dstTable.pointerTable.getPointer(new_offset);
		rootState.putPointer(pointer, new_ptr);
	}
}
