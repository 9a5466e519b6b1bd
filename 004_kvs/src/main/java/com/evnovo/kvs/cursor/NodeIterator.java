/*
 * Walks leaf nodes left to right from the leaf of the tree's current node. It loads each following
 * leaf through loadCurrent using the leaf's next pointer, and a negative pointer ends the walk.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;

import java.util.NoSuchElementException;

public class NodeIterator {
	private TreeController tree;

	private LeafNode2 node ;
	int index =0;

	public NodeIterator(TreeController tree) {
		this.tree = tree;
		Node2 first = tree.currentNode().asKeyLeaf();
		node = (LeafNode2) first;
	}

	public LeafNode2 next() {

		if (this.node == null) {
			throw new NoSuchElementException("node == null");
		}

		LeafNode2 result = this.node;

		if (this.node.next >= 0) {
			this.node = (LeafNode2) tree.loadCurrent(this.node.next);
		} else {
			this.node = null;
		}
		return result;
	}


	public boolean hasNext() {
		if (node != null)
			return true;
		return false;
	}

}
