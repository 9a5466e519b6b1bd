/*
 * Control runs from copy() through each index set row, then into copyIndexTrees, then
 * rootTarget.copyIndex, and finally copyEntity. Every entity copy goes through copyEntity, which
 * records the old-to-new pointer in rootState. The offsets returned by commonTarget and rootTarget
 * become the new root values, so each target's startOffset keeps advancing across all sets. The
 * caller must assign rootTarget, commonTarget and rootState before copy(), because they are used
 * without a null check.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.records.Columns;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.index.records.TreeRecord;
import com.evnovo.kvs.key.IdxKey;

/**
 * Copies the index sets (the INDEX_SET table, roots at 104/112): for each index set
 * the trees of its property indexes (common bucket), the rows of its index tree
 * with the new IDX_ROOT, the index tree itself, and the index set row with the new R3.
 */
public class IndexCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;

	private PageAccessor srcTable;
	private PageAccessor dstTable;
	private Remapper entityCopier;

	public PointerTable commonState;
	public PointerTable rootState;
	public CopyTarget commonTarget;
	public CopyTarget rootTarget;

	public IndexCopier(Datastore2 srcDs, Datastore2 dstDs) {
		srcDatastore = srcDs;
		dstDatastore = dstDs;

		srcTable = srcDatastore.tableStore.getRootBucket();
		dstTable = dstDatastore.tableStore.getRootBucket();

		entityCopier = new Remapper(srcTable, dstTable);
	}

	public void copy() {
		long nIndexes = 0;
		long nTrees = 0;

		IndexQuery isIdIndex = srcDatastore.indexStore.getIsIdIndex();
		// This is the column id of R3 in the index set table's context; copyEntity writes treeRoot
		// into that column of the copied row.
		int r3 = srcDatastore.indexStore.store.indexSet.context.getPropertyId(Columns.reserved3Key);

		KeyCursor c = isIdIndex.scanAllKeys();
		while (c.hasNext()) {
			IdxKey key = (IdxKey) c.next();
			IndexSetRecord rec = IndexSetRecord.fromEntity(srcDatastore.indexStore.store.findEntity(key, isIdIndex));

			// a root still in the redo log wins over the stored one
			long treeRoot = rec.ref3;
			// The lookup key is type 3, the index set id and 0. Its non-null result only decides
			// whether a tree is copied, since the value written to R3 is the copy's offset.
			Long pending = srcDatastore.keyAllocator.allocate(new ByteLongIntKey((byte) 3, rec.indexSetId, 0));
			if (pending != null) {
				treeRoot = pending;
			}

			// A root of -1 means the set has no tree: nothing is copied and -1 goes into R3
			// unchanged.
			if (treeRoot != -1) {
				IndexTree tree = new IndexTree(srcDatastore, rec.indexSetId, treeRoot, rec.ref4);
				// nTrees counts tree rows copied, not sets; it ends up in stats.indexSets.
				nTrees += copyIndexTrees(rec, tree);
				// The new root is rootTarget's startOffset before this copy. For example, if
				// earlier copies advanced it to 4096, the tree lands at 4096.
				treeRoot = rootTarget.copyIndex(tree.getTree());
			}

			IntObjectList override = new IntObjectList();
			override.put(r3, treeRoot);
			copyEntity(key.ptr_entity, override);

			// indexTypes is indexed by the row's type, so that type must lie within the array's
			// bounds.
			rootTarget.stats.indexTypes[rec.indexType] += 1;
			nIndexes++;
		}
		rootTarget.stats.indexes = nIndexes;
		rootTarget.stats.indexSets = nTrees;

		// With no index set rows, the two system indexes are not copied and pointers 104 and 112
		// are not written.
		if (nIndexes == 0) {
			return;
		}

		long isIdRoot = rootTarget.copyIndex(srcDatastore.indexStore.getIsIdIndex());
		long keyRoot = rootTarget.copyIndex(srcDatastore.indexStore.getKeyIndex());

		dstTable.pointerTable.putPointer(104L, isIdRoot);
		dstTable.pointerTable.putPointer(112L, keyRoot);
	}

	/**
	 * Copies the property index trees of one index set and the rows that hold their roots.
	 *
	 * @return number of rows copied
	 */
	private long copyIndexTrees(IndexSetRecord rec, IndexTree tree) {
		long n = 0;
		IndexController controller = srcDatastore.kindRegistry.openFromRecord(rec);
		int idxRoot = tree.store.indexSet.context.getPropertyId(Columns.indexRootKey);

		IndexQuery rows = tree.getTree();
		KeyCursor c = rows.scanAllKeys();
		while (c.hasNext()) {
			IdxKey key = (IdxKey) c.next();
			TreeRecord tr = TreeRecord.fromEntity(tree.store.findEntity(key, rows));

			long root = tr.indexRoot;
			// Without a controller for the set, the row is copied with its stored indexRoot and no
			// tree is copied.
			if (controller != null) {
				for (int i = 0; i < controller.indexSet.indexes.indexes.length; i++) {
					IndexQuery index = controller.indexSet.indexes.indexes[i];
					// Only indexes whose tree id matches this row are copied; if several match,
					// each is copied and the last offset is kept.
					if (index == null || controller.indexSet.context.getIndexEntry(i).treeId != tr.treeId) {
						continue;
					}
					Long pending = srcDatastore.keyAllocator.allocate(controller.createMeta(i));
					if (pending != null) {
						root = pending;
					}
					if (root != -1) {
						root = commonTarget.copyIndex(index);
					}
				}
			}

			IntObjectList override = new IntObjectList();
			override.put(idxRoot, root);
			copyEntity(key.ptr_entity, override);
			n++;
		}
		return n;
	}

	private void copyEntity(long pointer, IntObjectList override) {
		// The old pointer is resolved to its record offset, the record is rewritten into the
		// destination with the override column replaced, and rootState maps the old pointer to the
		// destination pointer of the new offset.
		long old_offset = srcTable.pointerTable.allocatePointer(pointer);
		Record node = srcTable.datastore.readRecord(old_offset);
		long new_offset = entityCopier.remap(node, override);

		long new_ptr = dstTable.pointerTable.getPointer(new_offset);
		rootState.putPointer(pointer, new_ptr);
	}
}
