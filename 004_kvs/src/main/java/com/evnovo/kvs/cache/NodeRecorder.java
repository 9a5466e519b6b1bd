/*
 * Records page events in a PageMap, choosing an entry type code from the node's type and from the
 * kind of event: load, insert or update. Loads store only the block position with a null node,
 * while inserts and updates keep the node itself for getNode. A node type other than the four
 * handled here throws RuntimeException.
 */
package com.evnovo.kvs.cache;

import com.evnovo.kvs.btree.Node2;

public class NodeRecorder {
	/**
	 * Must be assigned before any call, since nothing here creates it.
	 */
	public PageMap pages;

	public boolean isEmpty() {
		return pages.isEmpty();
	}

	public int size() {
		return pages.size();
	}

	public void recordLoad(Node2 node) {
		if (node.getType() == 50) {
			// Two node types share the same load code.
			pages.putPage(5, node.blockPtr, null);
		} else if (node.getType() == 51) {
			pages.putPage(5, node.blockPtr, null);
		} else if (node.getType() == 55) {
			pages.putPage(6, node.blockPtr, null);
		} else if (node.getType() == 56) {
			pages.putPage(12, node.blockPtr, null);
		} else {
			throw new RuntimeException("type: " + node.getType());
		}
	}

	public void recordInsert(Node2 node) {
		if (node.getType() == 50) {
			pages.put(3, node);
		} else if (node.getType() == 51) {
			pages.put(9, node);
		} else if (node.getType() == 55) {
			pages.put(4, node);
		} else if (node.getType() == 56) {
			pages.put(11, node);
		} else {
			throw new RuntimeException("type: " + node.getType());
		}
	}

	public void recordUpdate(Node2 node) {
		if (node.getType() == 50) {
			pages.put(1, node);
		} else if (node.getType() == 51) {
			pages.put(8, node);
		} else if (node.getType() == 55) {
			pages.put(2, node);
		} else if (node.getType() == 56) {
			pages.put(10, node);
		} else {
			throw new RuntimeException("type: " + node.getType());
		}
	}

	/**
	 * Returns null for an unrecorded position and for one recorded only by recordLoad.
	 */
	public Node2 getNode(long position) {
		return pages.getPage(position);
	}
}
