/*
 * Computes node dimensions from a PropertyDef and reports them through the NodeLayout getters:
 * getKeyCount returns the interior size from NodeDimCalc, getPageCount returns the leaf size, and
 * getValueSize returns the config's slot.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.kv.NodeDimCalc;

public final class ConfiguredNodeLayout extends NodeLayout {
	private int inodeSize,leafSize,treeId,blockSize;

	public ConfiguredNodeLayout(PropertyDef config) {
		this.inodeSize = -77;
		this.leafSize = -22;
		treeId = -1;
		blockSize = -1;
		blockSize = 8;
		this.config = config;
		treeId = this.config.slot;
		// The interior size is derived from slot, limit and a block size fixed at 8; the leaf size
		// uses slot, limit and height instead of a block size.
		this.inodeSize = NodeDimCalc.get_inode_size(this.config.slot,this.config.limit,this.blockSize);
		this.leafSize = NodeDimCalc.get_leaf_size(this.config.slot,this.config.limit,this.config.height);
	}
	private PropertyDef config;
	/* (non-Javadoc)
	* @see com.evnovo.kvs.cursor.NodeLayout#getValueSize()
	*/
	@Override
	public final int getValueSize() {
		return this.treeId;
	}
	/* (non-Javadoc)
	* @see com.evnovo.kvs.cursor.NodeLayout#getKeyCount()
	*/
	@Override
	public final int getKeyCount() {
		return this.inodeSize;
	}
	/* (non-Javadoc)
	* @see com.evnovo.kvs.cursor.NodeLayout#getPageCount()
	*/
	@Override
	public final int getPageCount() {
		return this.leafSize;
	}


}
