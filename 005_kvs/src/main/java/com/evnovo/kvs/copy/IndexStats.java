/*
 * Counters filled during a copy and printed by printStats to standard output. The copiers set
 * buckets, indexes, index_sets and indexTypeCounts. The other counters start at zero, and
 * start_offset starts at 2048.
 */
package com.evnovo.kvs.copy;

public final class IndexStats
{
  public long start_offset;
  public long buckets;
  public long kinds;
  public long keys;
  public long indexes;
  public long index_sets;
  
  public long total_keys;

  /**
   * One slot for each index type 0 to 3; printStats shows only slots 1 to 3, so type 0 is counted
   * but never printed.
   */
  public int[] indexTypeCounts;

  public int inodeCount;
  public int leafCount;
  public int bfsCount;
  public int ptrCount;

  public IndexStats()
  {
    start_offset = 2048L;
    total_keys=0;
    indexTypeCounts = new int[4];
    inodeCount=0;
    leafCount=0;
    bfsCount=0;
    ptrCount=0;
  }

  public final void printStats() {
    System.out.println("start_offset: " + start_offset);
    System.out.println("buckets: " + buckets);
    System.out.println("n_kinds: " + kinds);
    System.out.println("n_keys: " +keys);
    System.out.println("indexes: " +indexes);
    System.out.println("IndexTable.INDEX_TYPE_KIND: " + indexTypeCounts[1]);
    System.out.println("IndexTable.INDEX_TYPE_KEY: " + indexTypeCounts[2]);
    System.out.println("IndexTable.INDEX_TYPE_ANCESTOR: " + indexTypeCounts[3]);
    System.out.println("index_sets: " +index_sets);
    System.out.println("total_keys: " +total_keys);
    System.out.println("bfs_count: " +bfsCount);
    System.out.println("bfs_inode_count: " +inodeCount);
    System.out.println("bfs_leaf_count: " +leafCount);
    System.out.println("ptr_count: " +ptrCount);
  }
}
