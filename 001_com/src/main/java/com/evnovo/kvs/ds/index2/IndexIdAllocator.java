/*
 * Gives a key an index set when it has none. For id -1 it fetches a tree from the directory,
 * writes a root record into it and stores a type-2 meta entity naming the tree. It then returns
 * the tree's id, while any other id is returned unchanged.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.store.Entity;

public class IndexIdAllocator {

	private IndexDirectory directory;
	private IndexTreeTable indexTree;
	private IndexRecordBuilder recordBuilder = new IndexRecordBuilder();

	public IndexIdAllocator(IndexDirectory directory) {
		this.directory = directory;
	}

	public long allocate(long keyTblId, long indexSetId) {

		if (indexSetId == -1) {
			indexTree = directory.ids.findTree(indexSetId);
			indexSetId = indexTree.getTreeId();
			recordBuilder.addRootRecord(indexTree);
			persist(keyTblId);
		}

		return indexSetId;
	}

	/**
	 * The meta entity holds key table id -1, the caller's id in the kind slot, and an index id
	 * drawn from the tree store's counter.
	 */
	private void persist(long kindTblId) {

		long key_tbl_id = -1;
		long index_set_id = indexTree.getTreeId();

		long index_id = indexTree.store.getCounter().next(0);

		EntityMeta eFields = new EntityMeta(index_set_id, key_tbl_id, kindTblId, (byte) 2, index_id, -1);
		Entity e_fields = eFields.toEntity();
		directory.putEntity(e_fields);
	}
	
}
