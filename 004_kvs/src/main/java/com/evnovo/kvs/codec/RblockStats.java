package com.evnovo.kvs.codec;

/**
 * Block counters for the codec package. The fields are package-private so other codec classes can
 * fill them, and printStats only reports them.
 */
public class RblockStats {
	
	public int rblockCount;
	
	long total_rblock = 0;
	// block de index
	long total_iblock = 0;
	// block de data
	long total_leaf = 0;
	// free block de index
	long total_iblock_free = 0;
	// free block de data
	long total_leaf_free = 0;
	// block header
	long total_header = 0;
	
	public void printStats() {
		System.out.println("n rblocks cnt: " + this.rblockCount);
		System.out.println("total_rblock: " + total_rblock);
		System.out.println("total_iblock: " + total_iblock);
		System.out.println("total_leaf: " + total_leaf);
		System.out.println("total_iblock_free: " + total_iblock_free);
		System.out.println("total_leaf_free: " + total_leaf_free);
		System.out.println("total_header: " + total_header);
	}
}
