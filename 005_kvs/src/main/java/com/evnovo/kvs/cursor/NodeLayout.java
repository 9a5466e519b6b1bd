/*
 * Supplies three node size settings, passed to each new BTree.
 */
package com.evnovo.kvs.cursor;

public abstract class NodeLayout {
	public abstract int getPageCount();
	public abstract int getKeyCount();
	public abstract int getValueSize();
}
