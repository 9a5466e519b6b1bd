/*
 * Resolves a kind's index tree and brings it in line with a declared IndexSet. resolve creates the
 * tree when the id is -1, then updateIndexes runs three IndexWriter passes on it. Each pass that
 * writes nodes is followed by a reload, so later passes see the new columns. updateCount totals
 * the nodes written, and any change saves a type-1 index-set record.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.store.Entity;

public class IndexSetUpdater {

	private IndexWriter indexWriter;
	private IndexSetManager store;
	private IndexTree workingSet;
	private NameList descriptor;
	private IndexSet indexConfig;
	private IndexDataHolder currentSet;
	private boolean unique = false;
	/**
	 * Reset at the start of each resolve call.
	 */
	int updateCount = 0;

	public IndexSetUpdater(IndexSetManager store, NameList descriptor, IndexSet indexConfig, boolean unique) {
		this.indexWriter = new IndexWriter();
		this.store = store;
		this.descriptor = descriptor;
		this.indexConfig = indexConfig;
		this.unique = unique;
	}

	private void updateIndexes(boolean createNew) {
		currentSet = workingSet.load();
		int count1 = indexWriter.addMissingKeys(workingSet, currentSet, descriptor, indexConfig, createNew);
		if (count1 > 0) {
			currentSet = workingSet.load();
		}

		int count2 = 0;
		// Missing properties are added only when the updater was built with unique set to true.
		if (unique) {
			count2 = indexWriter
					.addMissingProperties(workingSet, currentSet, descriptor, indexConfig, createNew);
			if (count2 > 0) {
				currentSet = workingSet.load();
			}
		}

		int count3 = 0;
		// The stale-column pass runs when unique is true or when the first two passes wrote
		// something. For example, with unique false and no new keys written, it is skipped.
		if (unique || (count1 + count2) > 0) {
			count3 = indexWriter.addMissingIndexes(workingSet, currentSet, indexConfig, createNew);
			if (count3 > 0) {
				currentSet = workingSet.load();
			}
		}

		updateCount += (count1 + count2 + count3);
	}

	/**
	 * Returns the last loaded set. For a new tree updateCount starts at 1, so writeLog runs once
	 * on creation and again after the passes.
	 */
	public IndexDataHolder resolve(long id, long kind_id, long tbl_id) {
		updateCount = 0;
		boolean createNew = false;
		if (id == -1) {
			// no tree yet: create one with the default root node
			createNew = true;
			workingSet = store.treeCache.getById(id);
			// Root node: tree id 1000, pnid 0, perm 0, state 3, and no root position.
			indexWriter.writeNode(workingSet, 1000, new short[] { 0 }, 0, (byte) 3, -1);
			updateCount += 1;
			currentSet = workingSet.load();
			id = currentSet.getId();
			writeLog(kind_id, tbl_id);
		}
		// Fetched again by the new id so the passes work on the created tree.
		workingSet = store.treeCache.getById(id);
		updateIndexes(createNew);
		if (updateCount > 0) {
			writeLog(kind_id, tbl_id);
		}
		return currentSet;
	}

	private void writeLog(long kind_id, long tbl_id) {
		long tree_id = workingSet.getTreeId();
		long parent_id = -1;
		long srecId = workingSet.store.head().idAt(0);
		// The record uses parent -1 and link type 1.
		IndexSetRecord rec = new IndexSetRecord(tree_id, parent_id, tbl_id, (byte) 1, srecId, -1);
		Entity v_link = rec.toEntity();
		store.save(v_link);
	}
}
