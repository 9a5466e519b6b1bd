/*
 * Abstract source of a tree's node size, half size and branch factor.
 */
package com.evnovo.kvs.cursor;

public abstract class NodeSizes {

	public abstract int getNodeSize();

	public abstract int getHalfSize();
	
	public abstract int getFactor();

}
