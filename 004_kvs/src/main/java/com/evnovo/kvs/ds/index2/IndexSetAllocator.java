/*
 * Creates an index tree for a key when none exists. It takes a tree from the cache, writes the
 * default root node, then saves an index-set record that links the tree to the key.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.store.Entity;

public class IndexSetAllocator {
	private IndexWriter indexWriter;
	private IndexSetManager store;
	private IndexTree currentSet;

	public IndexSetAllocator(IndexSetManager store) {
		this.indexWriter = new IndexWriter();
		this.store = store;
	}

	/**
	 * Returns rootRecordId unchanged unless it is -1. Only then does it create the tree, write the
	 * root node and save a type-2 record, and it returns the new tree id.
	 */
	public long ensureIndexSet(long key_id, long rootRecordId) {
		long id = rootRecordId;
		if (id == -1) {
			currentSet = store.treeCache.getById(id);
			id = currentSet.getTreeId();
			indexWriter.createDefaultNode(currentSet);
			writeNewRecord(key_id);
		}
		return id;
	}

	/**
	 * Depends on ensureIndexSet having set currentSet first. The head's first id goes into the
	 * record.
	 */
	private void writeNewRecord(long key_id) {
		long tree_id = currentSet.getTreeId();

		long parent_id = -1;
		long srecId = currentSet.store.head().idAt(0);
		IndexSetRecord rec = new IndexSetRecord(tree_id, key_id, parent_id,
				(byte) 2, srecId, -1);
		Entity v_link = rec.toEntity();
		store.save(v_link);
	}
}
