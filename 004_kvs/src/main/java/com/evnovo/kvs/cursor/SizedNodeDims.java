/*
 * Supplies node dimensions from index settings and a property count. The factor is taken from the
 * settings' flags. The constructor computes the inner-node and leaf sizes once with NodeDimCalc,
 * and getNodeSize and getHalfSize return them.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.kv.NodeDimCalc;

public class SizedNodeDims extends NodeSizes {

	public static final int MAX_PROPS = 8;

	private int inodeSize = -77;
	
	private int leafSize = -22;

	private int factor = -1;

	private int propCount = -1;

	private IndexSettings dbConfig;

	public SizedNodeDims(IndexSettings dbConfig, int propCount) {
		this.propCount = propCount;
		this.dbConfig = dbConfig;
		
		// All three values are fixed at construction, so later changes to dbConfig are not
		// reflected.
		this.factor = dbConfig.flags;
		this.inodeSize = computeInodeSize();
		this.leafSize = computeLeafSize();
	}

	@Override
	public int getFactor() {
		return factor;
	}

	@Override
	public int getNodeSize() {
		return inodeSize;
	}

	@Override
	public int getHalfSize() {
		return leafSize;
	}


	private int computeInodeSize() {
		// The inner-node size depends on the property count given to the constructor, while the
		// leaf size uses the settings' depth instead.
		return NodeDimCalc.get_inode_size(dbConfig.flags, dbConfig.nodeSize, this.propCount);
	}
	
	private int computeLeafSize() {
		return NodeDimCalc.get_leaf_size(dbConfig.flags, dbConfig.nodeSize, dbConfig.depth);
	}
}
