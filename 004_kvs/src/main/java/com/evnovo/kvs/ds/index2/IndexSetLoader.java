/*
 * Loads the index set linked under a parent and key, then brings its tree in line with the columns
 * of the owner set given at construction. When the sync rewrites any node, the set is reloaded and
 * a new type-3 link record is saved.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.store.Entity;

public class IndexSetLoader {
	private IndexWriter indexWriter;
	private IndexSetManager store;
	private IndexTree currentSet;
	private IndexDataHolder ownerIndexSet;

	public IndexSetLoader(IndexSetManager store, IndexDataHolder owner) {
		this.indexWriter = new IndexWriter();
		this.store = store;
		this.ownerIndexSet = owner;
	}

	public IndexDataHolder loadIndexSet(long parent_id, long key_id) {
		long entityId = -1;
		Entity v_link;
		v_link = store.findByKey(parent_id, key_id, (byte) 3);
		if (v_link != null) {
			// When no link entity exists, entityId stays -1 and the cache is asked for id -1.
			entityId = (long) v_link.get_property("IS_ID");
		}

		currentSet = store.treeCache.getById(entityId);
		IndexDataHolder cachedIndexSet = currentSet.load();
		// count is the number of nodes rewritten, and owner columns whose state already matches
		// are skipped.
		int count = indexWriter.syncIndexFields(currentSet, ownerIndexSet, cachedIndexSet);
		// the tree changed: reload it and record the new index set link
		if (count > 0) {
			cachedIndexSet = currentSet.load();
			createIndexSet(parent_id, key_id);
		}
		return cachedIndexSet;
	}

	/**
	 * Must run after loadIndexSet has set currentSet. The record stores parent, then key, with
	 * link type 3.
	 */
	private void createIndexSet(long parent_id, long key_id) {
		long tree_id = currentSet.getTreeId();

		long srecId = currentSet.store.head().idAt(0);
		IndexSetRecord rec = new IndexSetRecord(tree_id, parent_id, key_id, (byte) 3, srecId, -1);
		Entity v_link = rec.toEntity();
		store.save(v_link);
	}
}
