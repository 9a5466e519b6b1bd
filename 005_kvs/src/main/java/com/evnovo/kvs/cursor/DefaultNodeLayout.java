/*
 * Supplies fixed node dimensions with no configuration: 512 for interior nodes, 256 for leaves,
 * and a slot count derived from the leaf size for getValueSize.
 */
package com.evnovo.kvs.cursor;

public final class DefaultNodeLayout extends NodeLayout {
   private int inodeSize = -44, leafSize = -55, fanout = 3, nodeCapacity, slotCount = -1;

	public DefaultNodeLayout() {
		this((byte) 0);
	}
	private DefaultNodeLayout(byte dummy) {
		this.inodeSize = 512;
		this.leafSize = 256;
		 // Subtracts 32 from the leaf size and divides by 8, so (256 - 32) / 8 = 28 slots.
		 nodeCapacity = (leafSize - 32)/8;
		 slotCount = nodeCapacity;
	}
	/* (non-Javadoc)
	* @see com.evnovo.kvs.cursor.NodeLayout#getValueSize()
	*/
	@Override
	public final int getValueSize() {
		return slotCount;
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
