/*
 * Brings the stored index set for a key and kind pair up to date with a known index list. It finds
 * the pair's type-3 meta entity and opens its tree, or the tree given by -1 when none exists. It
 * copies over entries that are missing or have another policy. If any were written, it rereads the
 * list and stores a fresh type-3 meta entity with a new index id from the tree's counter. The list
 * is returned either way.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.store.Entity;

public class IndexSetRefresher {

	private IndexDirectory indexDirectory;
	private IndexTableData indexTable;
	private IndexTreeTable indexTree;
	private IndexRecordBuilder recordBuilder = new IndexRecordBuilder();

	public IndexSetRefresher(IndexDirectory indexDirectory, IndexTableData indexTable) {
		this.indexDirectory = indexDirectory;
		this.indexTable = indexTable;
	}

	public IndexTableData resolve(long keyTblId, long kindTblId) {
		long index_set_id = -1;

		Entity e_index_info = null;
		e_index_info = indexDirectory.findEntityByKeyAndKind(keyTblId, kindTblId, (byte) 3);

		if (e_index_info != null) {
			// IS_ID is read as a Long, so a value stored under any other type fails the cast.
			index_set_id = (Long) e_index_info.get_property("IS_ID");
		}

		indexTree = indexDirectory.ids.findTree(index_set_id);
		IndexTableData newIndexTbl;
		newIndexTbl = indexTree.listTrees();
		int diffCount = recordBuilder.diffIndexes(indexTree, indexTable, newIndexTbl);

		if (diffCount > 0) {
			newIndexTbl = indexTree.listTrees();
			persist(keyTblId, kindTblId);
		}

		return newIndexTbl;
	}

	private void persist(long keyTblId, long kindTblId) {

		long index_set_id = indexTree.getTreeId();

		long index_id = indexTree.store.getCounter().next(0);
		EntityMeta eFields = new EntityMeta(index_set_id, keyTblId, kindTblId, (byte) 3, index_id, -1);
		Entity e_fields = eFields.toEntity();
		indexDirectory.putEntity(e_fields);

	}

}
