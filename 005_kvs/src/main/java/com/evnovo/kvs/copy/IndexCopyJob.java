/*
 * Copies each index definition from the source datastore to the target. For each entry in the
 * source index-name tree, it copies the index's key-value tree through the IndexCopyState that
 * sessions holds for the tree's root id. It then rewrites the index's metadata record so that its
 * "RP" property gives the new tree offset, and maps the record's pointer slot to a new target slot
 * in targetStore. Finally, it copies the iid and nid trees through treeCopier and stores their
 * start offsets in the target root pointer store.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index.IndexTable;
import com.evnovo.kvs.index.meta.IndexRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.kv.cursor.IndexOpener;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;
import java.util.HashMap;

public final class IndexCopyJob {

	private ReferenceRemapper keyCopier;
	private OverrideRemapper valueCopier;
	private IndexOpener kvCopier;

	public StoreHandle sourceStore;
	public StoreHandle targetStore;

	/**
	 * The constructor sets none of treeCopier, sessions or targetStore, so all three must be
	 * assigned before copyIndexes, and sessions needs an entry for the root id of every non-empty
	 * index tree.
	 */
	public TreeCopySession treeCopier;
	public HashMap<Long, IndexCopyState> sessions;

	private Datastore2 sourceDs;
	private Datastore2 targetDs;

	public IndexCopyJob(Datastore sourceDatastore, Datastore targetDatastore) 
			throws IOException
	{
		this.sourceDs = sourceDatastore.ds_controller;
		this.targetDs = targetDatastore.ds_controller;

		BucketContext source_node = this.sourceDs.contextManager.rootBucket;
		BucketContext target_node = this.targetDs.contextManager.rootBucket;

		this.keyCopier = new ReferenceRemapper(source_node, target_node);
		this.valueCopier = new OverrideRemapper(source_node, target_node);

		this.kvCopier = new IndexOpener(this.sourceDs);
	}

	public final void copyIndexes() throws DataStoreException, IOException
	{
		System.out.println("Copy_Indexes_i8b");

		long total_count = 0L;

		IndexCursor index_name_c1 = sourceDs.indexContext.tree.getCurrent();
		AbstractIndex index_name = sourceDs.indexContext.tree;

		// iterate all index names
		Cursor sccursor = index_name_c1.newScanCursor();

		while (sccursor.hasNext()) { 
			IdxKey k = (IdxKey) sccursor.next();
			Entity index = index_name.lookup(k, index_name_c1);
			if (index.get_key().get_name_id() == null) {
				throw new RuntimeException("(o_name_id_1 == null)");
			}

			IndexRecord m = new IndexRecord(index);



			com.evnovo.kvs.kv.cursor.IndexCursor association_index_cursor = 
					this.kvCopier.openIndex(m.name);

			// Stays -1 when the index tree is empty, and that -1 is then the value given to "RP".
			long a_start_offset = -1;

			long id = association_index_cursor.layout.rootId;
			if (association_index_cursor.tree.pageSource.root.id != BTree.DEFAULT_TYPE) {

				IndexCopyState session = sessions.get(id);
				a_start_offset = session.stats.start_offset;

				CopyStats2 ca = session.kvBtreeCopier.copyTree(association_index_cursor, a_start_offset);
				// The session's start offset moves past the copied tree, so the next tree in the
				// same session lands after it; for example, start 0 and a totalSize() of 20480 put
				// the next tree at 20480.
				session.stats.start_offset += ca.totalSize();
				session.stats.total_keys += ca.keyCount;
				session.stats.bfsCount += ca.bfsCount;
				session.stats.inodeCount += ca.inodeCount;
				session.stats.leafCount += ca.leafCount;
			}

			long a_offset = a_start_offset;


			int ho_index_row_property = this.sourceDs.indexContext.tree.indexOf("RP");


			// The map overrides the value of the "RP" property, found by its position in the index
			// tree, when the header is remapped.
			IntMap map = new IntMap();
			map.put(ho_index_row_property, a_offset);


			//-------------------------------------------------------
			// copy index metadata
			//-------------------------------------------------------
			IndexTable indexTable = this.sourceDs.indexContext;
			IntMap association_ptrs = map;
			long id2 = m.id;

			CursorBase iid_c = indexTable.getIidIndex();

			// After the put, the key's ptr_entity names the pointer slot used both to read the
			// source block and as the index written in targetStore.
			IdxKey key = IdxKeys.forPropertyLong(id2);
			iid_c.put(key);

			BucketContext node = this.sourceDs.contextManager.rootBucket;
			long offset = node.readPointer(key.ptr_entity);

			FileHeader head = node.entityFile.readBlock(offset);

			// Like a written block offset in the other copiers, the remapped header's offset is
			// given a new pointer slot in the target root bucket.
			long offset_copy = this.valueCopier.remap(head, association_ptrs);

			long pos = this.targetDs.contextManager.rootBucket.pointerStore.allocate(offset_copy);
			this.targetStore.writeValue(key.ptr_entity, pos);



			total_count++;
		}

		// With no indexes, neither tree is copied and pointer slots 128 and 136 are not written.
		if (total_count == 0) {
			return;
		}

		IndexCursor iid_c = sourceDs.indexContext.getIidIndex(); 
		IndexCursor nid_c = sourceDs.indexContext.getNidIndex();

		// Each call returns where its tree starts and advances treeCopier's offset, so the nid
		// tree follows the iid tree.
		long r1 = this.treeCopier.copyTree(iid_c);
		long r2 = this.treeCopier.copyTree(nid_c);

		BucketContext node_old = this.targetDs.contextManager.rootBucket;
		// record the copied tree offsets
		node_old.pointerStore.writeValue(128, r1);
		node_old.pointerStore.writeValue(136, r2);

		System.out.println("Copy_Indexes_i8b r1: " + r1);
		System.out.println("Copy_Indexes_i8b r2: " + r2);



	}

}
