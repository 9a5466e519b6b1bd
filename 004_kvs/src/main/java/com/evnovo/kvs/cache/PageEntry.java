/*
 * One page map entry that pairs a block position with an event type code and, optionally, the node
 * stored there.
 */
package com.evnovo.kvs.cache;

import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.trace.Record;

public class PageEntry extends Record {
	public int type;
	public long position;
	public Node2 node;

	public PageEntry(int type, long position, Node2 node) {
		super();
		this.type = type;
		this.position = position;
		this.node = node;
	}

	@Override
	public String toString() {
		// Leaves out the node and prints only position and type.
		return "[ position: \t" + position + ",\t type: " + type + " ]";
	}
}
