/*
 * Holds counters from a breadth-first iterative copy and estimates the bytes copied from them.
 * Callers increment the public counters directly; sizes multiply inode count by key size and leaf
 * count by leaf size.
 */
package com.evnovo.kvs.copy;

public class CopyStats2 {
	
	public int inodeCount = 0;
	public int leafCount = 0;
	public int bfsCount = 0;
	public int keyCount = 0;
	
	public int keySize;
	public int leafSize;

	public CopyStats2(int key_size, int leaf_size){
		keySize = key_size;
		leafSize = leaf_size;
	}
	
	/**
	 * Example: 10 inodes with keySize 16 give 160.
	 */
	public long inodesSize() {
		return inodeCount*keySize;
	}

	public long leafsSize() {
		return leafCount*leafSize;
	}
	
	/**
	 * Example: 10 inodes at 16 plus 4 leaves at 256 give 160 + 1024 = 1184.
	 */
	public long totalSize() {
		return inodesSize() + leafsSize();
	}
	
	public void printStats(){
		System.out.println("iterative_copy, bfs_count: "+bfsCount);
		System.out.println("iterative_copy, bfs_inode_count: "+inodeCount);
		System.out.println("iterative_copy, bfs_leaf_count: "+leafCount);
		System.out.println("iterative_copy, k_count: "+keyCount);
		System.out.println("inodes size: "+inodesSize());
		System.out.println("leafs size: "+leafsSize());
		System.out.println("total size: "+totalSize());
	}
}
