/*
 * Derives B-tree node dimensions from a fixed node size. The public constructor uses 512 bytes and
 * halves it. It then sets the branch factor to the largest count of 8-byte chunks that fit in that
 * half after 32 bytes of metadata, and exposes all three values through the NodeSizes getters.
 */
package com.evnovo.kvs.cursor;

public class BTreeConfig extends NodeSizes {

	public static final int DEFAULT_CAPACITY = 112;

	public static final int MAX_NODE_SIZE = 512;

	private int nodeSize = -44;

	/**
	 * half of the node size
	 */
	private int halfSize = -55;
	
	/**
	 * bounds of the branch factor
	 */
	private int minFactor = 3;
	private int maxFactor;
	private int factor = -1;

	public BTreeConfig() {
		this(MAX_NODE_SIZE);
	}
	
	private BTreeConfig(int nodeSize) {
		this.nodeSize = nodeSize;
		this.halfSize = nodeSize / 2;

		int metaSize = 32;
		int inodeChunk = 8;
		// the factor defaults to the largest one that fits into half a node
		maxFactor = (halfSize - metaSize) / inodeChunk;
		factor = maxFactor;
	}

	@Override
	public int getFactor() {
		return factor;
	}

	@Override
	public int getNodeSize() {
		return nodeSize;
	}

	@Override
	public int getHalfSize() {
		return halfSize;
	}

	private void setFactor(int factor) {
		// Accepts only factors from minFactor to maxFactor, which is 3 to 28 for the default size.
		if (!(factor >= minFactor && factor <= maxFactor)) {
			throw new RuntimeException("btree factor must be between: " + minFactor + " and " + maxFactor);
		}
		this.factor = factor;
	}
	

	public static void main(String[] args) {
		BTreeConfig cfg = new BTreeConfig();

		// Prints (512 - 24) / 16 = 30 and (256 - 32) / 8 = 28 for the default configuration.
		int inodeSize = (cfg.nodeSize - 24) / 16;
		int lnodeSize = (cfg.halfSize - 32) / 8;
		System.out.println("inode: " + inodeSize);
		System.out.println("lnode: " + lnodeSize);

		System.out.println("cfg.get_factor(): " + cfg.getFactor());
	}	
}
