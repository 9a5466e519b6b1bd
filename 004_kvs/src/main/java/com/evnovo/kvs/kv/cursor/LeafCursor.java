/*
 * Walks an opened index's leaves, starting at the first leaf and following each leaf's next link
 * through the handle's context. A negative link ends the walk. nextLeaf returns the current leaf,
 * and it throws NoSuchElementException once no leaf remains.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.LeafNode2;
import java.util.NoSuchElementException;

public class LeafCursor {
	private LeafNode2 node;
	private IndexHandle handle;
	int pos = 0;

	public LeafCursor(IndexHandle handle) {
		this.handle = handle;
		this.node = (LeafNode2) handle.rootNode().firstLeaf();
	}

	public LeafNode2 nextLeaf() {
		if (this.node == null) {
			throw new NoSuchElementException("node == null");
		}

		LeafNode2 node0 = this.node;

		if (this.node.next >= 0) {
			this.node = (LeafNode2) this.handle.context
					.nodeAt(this.node.next);
		} else {
			this.node = null;
		}
		return node0;
	}

	public boolean hasNextLeaf() {
		if (this.node != null) {
			return true;
		} else {
			return false;
		}
	}
}
