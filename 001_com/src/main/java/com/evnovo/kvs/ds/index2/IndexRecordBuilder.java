/*
 * Writes index definition records into an index tree table, one IndexEntity per index, each
 * holding a tree id, property name ids (pnids), a position and a policy byte. The public methods
 * compare the tree's current list against a column header, a declared IndexSpec or a newer list,
 * and add records for entries that are missing or changed. Each returns how many records it wrote,
 * so callers know whether to reload the list. New index sets get policy 3, others policy 2, and
 * entries absent from the spec are marked with 1.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.IndexList;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.meta.ColumnDef;
import com.evnovo.kvs.index.meta.IndexEntity;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.store.KindConfigs;

import java.util.Arrays;

public class IndexRecordBuilder {

	/**
	 * The root record's pnids array (new short[1]) holds this id; addMissingRecords never marks a
	 * single-pnid entry with it.
	 */
	public static final short DEFAULT_PNID = 0;

	public void addRecord(IndexTreeTable tree, int treeId, short[] pnids, int position, byte policy, long mod_seq) {

		if (pnids == null) { throw new RuntimeException("pnids == null"); }

		if (treeId > 30000) { throw new RuntimeException("(tree_id > 30000 )"); }

		IndexEntity ie = new IndexEntity(treeId, pnids, position, policy, mod_seq);
		tree.putEntity(ie.toEntity());
	}

	/**
	 * Root records always use tree id 1000, position 0, pnid 0 and policy 3.
	 */
	public void addRootRecord(IndexTreeTable indexTree) {

		int index = 0;
		int tree_id = 1000;
		addRecord(indexTree, tree_id++, new short[1], index, (byte) 3, -1);
	}

	
	/**
	 * Maps every header column name to a pnid and adds a single-pnid index at position 0 where no
	 * entry with policy 2 or 3 exists. Nothing is added unless spec is non-null with ready set.
	 * New tree ids count up from nextId + 1: nextId 1004 gives 1005, 1006 and so on.
	 */
	public int addPropertyRecords(IndexTreeTable indexTree, IndexTableData indexTable, NamedColumnHeader header,
			IndexSpec spec, boolean isNew) {

		int registered = 0;

		int index = 0;
		IndexList p_table = indexTable.index;
		int tree_id = indexTable.nextId + 1;
		ColumnDef[] cols = header.columns;

		boolean declare_defaults = spec != null ? spec.ready : false;

		for (int i = 0; i < cols.length; i++) {

			String name = cols[i].name;
			short pnid = NameIdResolver.resolve(name, header);
			short[] pnids = new short[] { pnid };
			byte policy = 2;
			if (isNew)
				policy = 3;

			IndexData pi = findIndexData(p_table, pnids, index);

			if (pi == null && declare_defaults) {

				long mod_seq = -1;
				addRecord(indexTree, tree_id++, pnids, index, policy, mod_seq);
				registered++;
			}
		}

		return registered;
	}

	/**
	 * Copies each entry of indexTable into the tree when newIndexTbl lacks its tree id or has
	 * another policy, always writing the old policy. A changed entry keeps newIndexTbl's modSeq,
	 * and a missing one gets -1. For example, old {1001, policy 2} against new {1001, policy 3}
	 * rewrites 1001 with policy 2.
	 */
	public int diffIndexes(IndexTreeTable indexTree, IndexTableData indexTable, IndexTableData newIndexTbl) {

		int diffCount = 0;

		IndexData[] indexData = indexTable.index.indexes;

		for (int i = 0; i < indexData.length; i++) {

			int index = indexData[i].position;
			int tree_id = indexData[i].treeId;
			short[] pnids = indexData[i].pnids;
			byte pnid_policy = indexData[i].policy;

			IndexData newData = newIndexTbl.index.findIndex(tree_id);
			if (newData != null) {
				if (newData.policy != pnid_policy) {
					addRecord(indexTree, tree_id, pnids, index, pnid_policy, newData.modSeq);
					diffCount++;
				}
			} else {
				addRecord(indexTree, tree_id, pnids, index, pnid_policy, -1);
				diffCount++;
			}

		}

		return diffCount;
	}
	
	/**
	 * Adds a record for each declared pnids and position pair that is not already live, and
	 * returns 0 when there is no spec or no properties. Unlike addPropertyRecords it ignores
	 * spec.ready and the header.
	 */
	public int addEntityRecords(IndexTreeTable indexTree, IndexTableData indexTable, NamedColumnHeader header,
			IndexSpec declaredIndexes, boolean isNew) {
	
		if (declaredIndexes == null || declaredIndexes.properties == null)
			return 0;
	
		int changes = 0;
	
		IndexList indexList = indexTable.index;
		int tree_id = indexTable.nextId + 1;
	
		IndexSpec.Property list[] = declaredIndexes.properties;
		for (int i = 0; i < list.length; i++) {
	
			IndexSpec.Property dip = list[i];
			
			short pnids[] = dip.pnids;
			int index = dip.position;
			byte mode = 2;
			if (isNew)
				mode = 3;
			
			IndexData pi = findIndexData(indexList, pnids, index);
			if (pi == null) {
				addRecord(indexTree, tree_id++, pnids, index, mode, -1);
				changes++;
			}
		}
	

		return changes;
	}

	/**
	 * Marks existing entries the spec does not declare with policy 1, keeping their tree id and
	 * modSeq. Entries are skipped if they are the single pnid-0 entry, if they are single-pnid
	 * while spec.ready is set, or if they already have policy 1.
	 */
	public int addMissingRecords(IndexTreeTable indexTree, IndexTableData indexTable, IndexSpec declaredSpec, boolean isNew) {

		if (declaredSpec == null || declaredSpec.properties == null)
			return 0;

		int changes = 0;
		boolean custom_setup = declaredSpec.ready;

		IndexData[] indexes = indexTable.index.indexes;
		IndexData index_data;
		for (int i = 0; i < indexes.length; i++) {
			index_data = indexes[i];

			int index = indexes[i].position;
			int tree_id = indexes[i].treeId;
			short[] pnids = indexes[i].pnids;
			byte mode = indexes[i].policy;

			IndexSpec.Property dip = findSpecProperty(declaredSpec, pnids, index);
			if (dip != null) continue;
			if (pnids.length == 1 && pnids[0] == DEFAULT_PNID)
				continue;
			if (pnids.length == 1 && custom_setup)
				continue;
			if (mode == 1) continue;

			addRecord(indexTree, tree_id, pnids, index, (byte) 1, index_data.modSeq);
			changes++;

		}
		return changes;
	}

	/**
	 * Matches pnids element by element along with the position. Only entries with policy 2 or 3
	 * match, so an entry marked 1 can be added again under a new tree id.
	 */
	private IndexData findIndexData(IndexList indexes, short[] pnids, int index) {

		if (pnids == null) { throw new RuntimeException("pnids == null"); }
		int policy;
		IndexData[] list = indexes.indexes;
		for (int i = 0; i < list.length; i++) {
			IndexData pi = list[i];
			if (Arrays.equals(pnids, pi.pnids) && index == pi.position) {
				policy = pi.policy;
				if (policy == 3 || policy == 2) return list[i];
			}
		}
		return null;
	}

	/**
	 * Uses the same pnids and position match as findIndexData, but over the spec and with no
	 * policy filter.
	 */
	private IndexSpec.Property findSpecProperty(IndexSpec declaredIndex, short[] pnids, int index) {

		IndexSpec.Property[] list = declaredIndex.properties;
		for (int j = 0; j < list.length; j++) {
			if (Arrays.equals(pnids, list[j].pnids) && index == list[j].position) return list[j];
		}
		return null;
	}

	/**
	 * Matches by property names and perm() instead of pnids and position.
	 */
	private KindConfigs.DeclaredIndexProperty findDeclaredProperty(KindConfigs.DeclaredIndex declaredIndex, String[] property_name, int index) {

		KindConfigs.DeclaredIndexProperty[] list = declaredIndex.properties;
		for (int j = 0; j < list.length; j++) {
			if (Arrays.equals(property_name, list[j].property_name) && index == list[j].perm()) return list[j];
		}
		return null;
	}

}
