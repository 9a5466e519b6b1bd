/*
 * Leaf variant that stores a byte array value beside each key in a parallel list, so keys and
 * values are inserted, split, merged and removed at the same indexes. It reuses the parent leaf's
 * binary search and sibling linking. get returns the stored value directly, and put on an existing
 * key replaces only the value. A next pointer of 0 during split or merge raises RuntimeException.
 */
package com.evnovo.kvs.btree;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.cursor.TreeController;

import java.util.ArrayList;
import java.util.Collections;

public class ValueLeafNode extends LeafNode2 {
	public ArrayList<byte[]> values;

	public ValueLeafNode(TreeController tree) {
		super(tree);

		// The value list is presized to the tree's inner slot count.
		values = new ArrayList<>(tree.getInnerSlots());
	}

	@Override
	public int getType() {
		return Block.TYPE_VALUE;
	}

	@Override
	public void put(AKey key, byte[] value) {
		int pos = Collections.binarySearch(keys, key, comparator);
		int insertionPoint = (pos >= 0) ? pos : -pos - 1;

		if (pos >= 0) {
			// For an existing key only the value is replaced; the stored key object stays.
			values.set(insertionPoint, value);
		} else {
			keys.add(insertionPoint, key);
			values.add(insertionPoint, value);
		}

		tree.removeListener(this);

		// When the root is full, this leaf splits and a new root LeafNode takes the right half's
		// first key and both leaves' block pointers.
		if (tree.cursor.root.isFull()) {
			Node2 right = this.split();

			BranchNode newRoot = new LeafNode(tree);

			newRoot.keys.add(right.first());

			newRoot.childPtrs.add(blockPtr);
			newRoot.childPtrs.add(right.blockPtr);
			tree.cursor.root = newRoot;

			tree.writeNode((LeafNode) tree.cursor.root);
		}
	}

	@Override
	public Node2 split() {
		int len = keys.size();
		int mid = len / 2;
		int start = mid;
		int end = len;

		ValueLeafNode node = new ValueLeafNode(tree);
		// Keys and values move over the same index range, which keeps the two lists aligned.
		node.keys.addAll(keys.subList(start, end));
		node.values.addAll(values.subList(start, end));

		keys.subList(start, end).clear();
		values.subList(start, end).clear();

		node.next = this.next;
		node.prev = this.blockPtr;

		tree.writeNode(node);

		if (this.next == 0) {
			throw new RuntimeException("if (next == 0)");
		}

		if (next != -1) {
			ValueLeafNode nextLeaf = (ValueLeafNode) tree.nodeOrLoad(next);
			nextLeaf.prev = node.blockPtr;
			tree.removeListener(nextLeaf);
		}

		this.next = node.blockPtr;

		tree.removeListener(this);

		return node;
	}

	@Override
	public void merge(Node2 next) {
		ValueLeafNode right = ((ValueLeafNode) next);

		keys.addAll(right.keys);
		// Appending both lists keeps pairs aligned, because the right sibling's entries follow
		// this leaf's in key order.
		values.addAll(right.values);
		this.next = right.next;

		tree.removeListener(this);
		tree.addListener(next);

		if (this.next == 0) {
			throw new RuntimeException("if (next == 0)");
		}

		if (this.next != -1) {
			ValueLeafNode nextLeaf = (ValueLeafNode) tree.nodeOrLoad(this.next);
			nextLeaf.prev = this.blockPtr;
			tree.removeListener(nextLeaf);
		}
	}

	@Override
	public byte[] get(AKey key) {
		int pos = Collections.binarySearch(keys, key, comparator);
		if (pos >= 0) {
			// A hit returns the stored array itself; a miss returns null.
			return values.get(pos);
		} else {
			return null;
		}
	}

	@Override
	public void remove(AKey key) {
		int idx = Collections.binarySearch(keys, key, comparator);
		if (idx >= 0) {
			AKey ptr = keys.remove(idx);
			values.remove(idx);

			tree.removeListener(this);
		}
	}
}
