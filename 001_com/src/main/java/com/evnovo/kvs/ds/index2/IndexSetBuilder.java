/*
 * Creates or updates the index set for a kind. Given id -1, build allocates a tree and writes a
 * root record. It then brings the tree's records in line with the header and IndexSpec through
 * IndexRecordBuilder, reloading the tree list after each step that wrote records. When anything
 * changed, a type-1 meta entity naming the tree is stored. The tree, list and change count stay in
 * fields between steps, so concurrent build calls on one instance would share them.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.store.Entity;

public class IndexSetBuilder {

	private IndexDirectory directory;
	private NamedColumnHeader header;
	private IndexTableData indexTable;
	int changes = 0;
	private IndexTreeTable indexTree;
	private IndexSpec spec;
	private boolean withDefaults = false;
	private IndexRecordBuilder recordBuilder = new IndexRecordBuilder();

	public IndexSetBuilder(IndexDirectory directory, NamedColumnHeader header,
			IndexSpec declaredIndexes, boolean withProperties) {
		this.directory = directory;
		this.header = header;
		this.spec = declaredIndexes;
		this.withDefaults = withProperties;
	}


	/**
	 * Each step reads the list refreshed by the one before, so records added earlier count as
	 * existing later. The marking step runs when withDefaults is set or when earlier steps wrote
	 * anything.
	 */
	private void buildRecords(boolean isNew) {

		indexTable = indexTree.listTrees();
		
		int properties = recordBuilder.addPropertyRecords(indexTree, indexTable, header, spec, isNew);
		if (properties > 0) {
			indexTable = indexTree.listTrees();
		}
		
		int defaults = 0;
		if (withDefaults) {
			defaults = recordBuilder.addEntityRecords(indexTree, indexTable, header, spec, isNew);
			if (defaults > 0) {
				indexTable = indexTree.listTrees();
			}
		}
		
		boolean cleanup = withDefaults || (properties + defaults) > 0;
			
		int dropped = 0;
		if (cleanup) {
			dropped = recordBuilder.addMissingRecords(indexTree, indexTable, spec, isNew);
			if (dropped > 0) {
				indexTable = indexTree.listTrees();
			}
		}
		
		this.changes += properties + defaults + dropped;		
	}


	public IndexTableData build(long index_set_id, long kindTblId, long keyTblId) {

		// Reset so meta is stored only for changes made during this call.
		changes = 0;

		boolean isNew = false;

		if (index_set_id == -1) {
			
			isNew = true;
			indexTree = directory.ids.findTree(index_set_id);

			int tree_id = 1000;

			recordBuilder.addRecord(indexTree, tree_id++, new short[1], 0, (byte) 3, -1);
			changes++;
			indexTable = indexTree.listTrees();

			index_set_id = indexTable.getId();

			// For a new set, meta is stored here and again after buildRecords, because changes is
			// already 1.
			persistMeta(kindTblId, keyTblId);
		}

		// Fetched again by the real id; for a new set this replaces the tree obtained with -1.
		indexTree = directory.ids.findTree(index_set_id);
		
		buildRecords(isNew);

		if (changes > 0) {
			persistMeta(kindTblId, keyTblId);
		}

		return indexTable;
	}


	private void persistMeta(long keyTblId, long kindTblId) {

		long key_tbl_id = -1;
		long index_set_id = indexTree.getTreeId();

		long index_id = indexTree.store.getCounter().next(0);

		EntityMeta eFields = new EntityMeta(index_set_id, key_tbl_id, kindTblId, (byte) 1, index_id, -1);
		Entity e_fields = eFields.toEntity();
		directory.putEntity(e_fields);
	}


}
