/*
 * Writes index tree nodes as TreeRecord entities and compares a tree's loaded columns with a
 * declared layout or another set. Each add or sync method walks one side and matches by pnids and
 * perm, or by tree id. It writes a node for each difference and returns how many it wrote, which
 * callers use to decide whether to reload. New tree ids continue from the loaded set's maxTreeId.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.records.PnidRecord;
import com.evnovo.kvs.index.records.TreeRecord;
import com.evnovo.kvs.store.KindConfigs;

import java.util.Arrays;

public class IndexWriter {
	public static final short ROOT_PNID = 0;

	/**
	 * Every node write goes through here. The tree id must not exceed 30000 and pnids must not be
	 * null, or it throws before saving.
	 */
	public void writeNode(IndexTree treeCache, int inc_id, short[] prec,
			int sign_perm, byte cmd, long root) {
		if (prec == null) {
			throw new RuntimeException("pnids == null");
		}
		if (inc_id > 30000) {
			throw new RuntimeException("(tree_id > 30000 )");
		}
		treeCache.save(new TreeRecord(inc_id, prec, sign_perm, cmd, root).toEntity());
	}

	public void createDefaultNode(IndexTree treeCache) {
		int inc_id = 1000;
		int sign_perm = 0;
		int cmd = 3;
		// Writes tree id 1000 with pnid 0, perm 0 and state 3. The post-increment does not change
		// the value passed.
		writeNode(treeCache, inc_id++, new short[] { 0 }, sign_perm,
				(byte) cmd, -1);
	}

	/**
	 * Writes a single-property node for each config name that has no active column, but only when
	 * the declared set has unique keys. A null set writes nothing. The state is 3 when txn is true
	 * and 2 otherwise.
	 */
	public int addMissingKeys(IndexTree treeCache, IndexDataHolder iset,
			NameList config, IndexSet properties, boolean txn) {
		int cmd_count = 0;
		int sign_perm = 0;

		com.evnovo.kvs.index.IndexSet ibitmap = iset.columns;
		int inc_id = iset.maxTreeId;
		// New ids follow the largest loaded id, so maxTreeId 1004 gives 1005, then 1006.
		inc_id += 1;

		boolean is_unique = false;
		if (properties != null) {
			is_unique = properties.hasUniqueKeys;
		}

		for (PnidRecord erf : config.entries) {
			// The config itself serves as the name registry for the lookup.
			short id = PropertyIds.nameToPnid(erf.names, config);
			short[] prec = new short[] { id };
			IndexColumn column = findField(ibitmap, prec,
					sign_perm);
			if (column == null && is_unique) {
				int node_mode = 2;
				if (txn) {
					node_mode = 3;
				}
				writeNode(treeCache, inc_id++, prec, sign_perm,
						(byte) node_mode, -1);
				cmd_count += 1;
			}
		}

		return cmd_count;
	}

	/**
	 * Copies the owner's column states into the tree. A column found by tree id with a different
	 * state is rewritten and keeps the cached root position, and an absent column is written with
	 * root -1.
	 */
	public int syncIndexFields(IndexTree treeCache, IndexDataHolder table,
			IndexDataHolder cachedIndexSet) {
		int cmd_count = 0;

		IndexColumn[] inc = table.columns.indexes;
		for (int i = 0; i < inc.length; ++i) {
			int sign_perm = inc[i].perm;
			int inc_id = inc[i].treeId;
			short[] prec = inc[i].pnids;
			byte cmd = inc[i].state;

			IndexColumn local_inc = cachedIndexSet.columns.findEntry(inc_id);

			if (local_inc != null) {
				if (local_inc.state != cmd) {
					writeNode(treeCache, inc_id, prec, sign_perm, cmd,
							local_inc.rootPosition);
					cmd_count += 1;
				}
			} else {
				writeNode(treeCache, inc_id, prec, sign_perm, cmd, -1);
				cmd_count += 1;
			}
		}

		return cmd_count;
	}

	/**
	 * Writes a node for each declared entry that has no active column with the same pnids and
	 * perm, numbering from maxTreeId + 1. The state is 3 when txn is true and 2 otherwise.
	 */
	public int addMissingProperties(IndexTree treeCache, IndexDataHolder table,
			NameList config, IndexSet properties, boolean txn) {
		if ((properties == null) || (properties.entries == null)) {
			return 0;
		}

		int cmd_count = 0;

		com.evnovo.kvs.index.IndexSet ibitmap = table.columns;
		int inc_id = table.maxTreeId;
		inc_id += 1;

		IndexSet.IndexEntry[] inc = properties.entries;
		for (int i = 0; i < inc.length; ++i) {
			IndexSet.IndexEntry entry = inc[i];
			short[] prec = entry.pnids;
			int sign_perm = entry.perm;
			IndexColumn column = findField(ibitmap, prec, sign_perm);

			int node_mode = 2;
			if (txn) {
				node_mode = 3;
			}
			if (column == null) {
				writeNode(treeCache, inc_id++, prec, sign_perm,
						(byte) node_mode, -1);
				cmd_count += 1;
			}
		}

		return cmd_count;
	}

	// marks columns that no longer match a declared index (except the root and unique single keys)
	public int addMissingIndexes(IndexTree treeCache, IndexDataHolder table,
			IndexSet indexes, boolean txn) {
		if ((indexes == null) || (indexes.entries == null)) {
			return 0;
		}

		int cmd_count = 0;

		boolean is_unique = indexes.hasUniqueKeys;

		IndexColumn[] indexFields = table.columns.indexes;
		for (int i = 0; i < indexFields.length; ++i) {
			IndexColumn column = indexFields[i];
			int sign_perm = indexFields[i].perm;
			int inc_id = indexFields[i].treeId;
			short[] prec = indexFields[i].pnids;
			byte cmd = indexFields[i].state;
			IndexSet.IndexEntry inc = findProperty(indexes, prec, sign_perm);

			// For example, a {0} column is always kept, and in a unique set any single-pnid column
			// is kept. An undeclared {3, 4} column not already in state 1 is rewritten to state 1
			// and keeps its root position.
			if ((inc == null)
					&& ((prec.length != 1) || (prec[0] != IndexWriter.ROOT_PNID))
					&& ((prec.length != 1) || (!is_unique))) {
				if (cmd != 1) {
					writeNode(treeCache, inc_id, prec, sign_perm,
							(byte) 1, column.rootPosition);
					cmd_count += 1;
				}
			}
		}

		return cmd_count;
	}

	/**
	 * Matches a declared property by exact name array and perm, returning the first match or null.
	 */
	private KindConfigs.DeclaredIndexProperty findDeclaredProperty(KindConfigs.DeclaredIndex index,
			String[] properties, int sign_perm) {
		for (int i = 0; i < index.properties.length; ++i) {
			KindConfigs.DeclaredIndexProperty p = index.properties[i];
			if ((Arrays.equals(properties, p.property_name))
					&& (sign_perm == p.perm())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns the first entry with an equal pnids array and the same perm, or null.
	 */
	private IndexSet.IndexEntry findProperty(IndexSet index, short[] pnids,
			int sign_perm) {
		for (int i = 0; i < index.entries.length; ++i) {
			if ((Arrays.equals(pnids, index.entries[i].pnids))
					&& (sign_perm == index.entries[i].perm)) {
				return index.entries[i];
			}
		}
		return null;
	}

	/**
	 * Only columns in state 2 or 3 count as present. A state-1 column with the same pnids is
	 * treated as missing, so the add passes write a new node for it.
	 */
	private IndexColumn findField(com.evnovo.kvs.index.IndexSet iset, short[] pnids, int sign_perm) {
		if (pnids == null) {
			throw new RuntimeException("pnids == null");
		}

		IndexColumn[] indexFields = iset.indexes;
		for (int i = 0; i < indexFields.length; ++i) {
			IndexColumn field = indexFields[i];
			if ((Arrays.equals(pnids, field.pnids))
					&& (sign_perm == field.perm)
					&& ((field.state == 3) || (field.state == 2))) {
				return indexFields[i];
			}
		}

		return null;
	}
}
