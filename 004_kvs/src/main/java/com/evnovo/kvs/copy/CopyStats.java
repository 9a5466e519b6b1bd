/*
 * Counters for a copy run, filled in by callers and written to standard output by print.
 * indexTypes has four slots, but print shows only slots 1 to 3, labelled as the kind, key and
 * ancestor index types.
 */
package com.evnovo.kvs.copy;

public class CopyStats {
	public long startOffset;
	public long buckets;
	public long kinds;
	public long keys;
	public long indexes;
	public long indexSets;

	public long totalKeys;
	public int[] indexTypes;

	public int bfsInodes;
	public int bfsLeaves;
	public int bfsCount;
	public int ptrCount;

	{
		// The start offset defaults to 0x400, that is 1024; the other long counters start at zero.
		startOffset = 0x400;
		totalKeys = 0;
		indexTypes = new int[4];

		bfsInodes = 0;
		bfsLeaves = 0;
		bfsCount = 0;
		ptrCount = 0;
	}

	public void print() {
		System.out.println("start_offset: " + startOffset);

		System.out.println("buckets: " + buckets);
		System.out.println("n_kinds: " + kinds);
		System.out.println("n_keys: " + keys);
		System.out.println("indexes: " + indexes);
		System.out.println("IndexTable.INDEX_TYPE_KIND: " + indexTypes[1]);
		System.out.println("IndexTable.INDEX_TYPE_KEY: " + indexTypes[2]);
		System.out.println("IndexTable.INDEX_TYPE_ANCESTOR: " + indexTypes[3]);
		System.out.println("index_sets: " + indexSets);
		System.out.println("total_keys: " + totalKeys);
		System.out.println("bfs_count: " + bfsCount);
		System.out.println("bfs_inode_count: " + bfsInodes);
		System.out.println("bfs_leaf_count: " + bfsLeaves);
		System.out.println("ptr_count: " + ptrCount);
	}
}
