/*
 * Declared index layout: a unique-keys flag plus entries holding property ids, a perm value and a
 * tree id.
 */
package com.evnovo.kvs.ds.index2;

public class IndexSet {
	public boolean hasUniqueKeys;
	public IndexEntry[] entries;

	public static class IndexEntry {
		public short[] pnids;
		public int treeId;
		public int perm;

		public IndexEntry() {
			// treeId starts as -1 until the caller sets it.
			treeId = -1;
		}
	}
}
