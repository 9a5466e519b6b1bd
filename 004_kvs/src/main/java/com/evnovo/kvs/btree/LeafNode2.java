/*
 * Leaf of a B-tree-like index that holds sorted keys only. put, get, update and remove find a key
 * by binary search with the node's comparator, and for index keys they copy the entity pointer
 * between the caller's key and the stored key. Leaves are chained through prev and next block
 * pointers. split and merge keep that chain intact by loading the neighbouring leaf through the
 * tree and fixing its back link. After a change the node is passed to tree.removeListener, and put
 * splits a full root under a new BranchNode.
 */
package com.evnovo.kvs.btree;

import com.evnovo.kvs.ds.stats.LNodeStats;
import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.TreeController;

import java.util.Collections;

public class LeafNode2 extends Node2 {
	/**
	 * Block pointers of the neighbouring leaves; -1 means there is no leaf on that side.
	 */
	public long prev = -1;
	public long next = -1;

	public LeafNode2(TreeController tree) {
		super(tree);
	}

	@Override
	public int getType() {
		return Block.TYPE_DATA;
	}

	@Override
	public Node2 split() {
		// The upper half moves to the new right sibling: with 5 keys, mid is 2, so keys 2..4 move
		// and keys 0..1 stay here.
		int len = keys.size();
		int mid = len / 2;
		int start = mid;
		int end = len;

		LeafNode2 node = new LeafNode2(tree);
		node.keys.addAll(keys.subList(start, end));

		keys.subList(start, end).clear();

		node.next = this.next;
		node.prev = this.blockPtr;

		// The new node is written before its blockPtr is used below to link it with this leaf and
		// the following one.
		tree.writeNode(node);

		if (next != -1) {
			LeafNode2 nextLeaf = (LeafNode2) tree.nodeOrLoad(next);
			nextLeaf.prev = node.blockPtr;
			tree.removeListener(nextLeaf);
		}

		this.next = node.blockPtr;

		tree.removeListener(this);

		return node;
	}

	/**
	 * Only the entity pointer moves; both keys must be IdxKey or the casts throw
	 * ClassCastException.
	 */
	private void copyPointer(AKey source, AKey target) {
		IdxKey src = (IdxKey) source;
		IdxKey dst = (IdxKey) target;
		dst.ptr_entity = src.ptr_entity;
	}

	@Override
	public void put(AKey key, byte[] value) {
		// the time of each step is accumulated in LNodeStats
		long ns_0 = System.nanoTime();

		int pos = Collections.binarySearch(keys, key, comparator);

		long ns_1 = System.nanoTime();
		LNodeStats.lnodeInsert1Time += (ns_1 - ns_0);

		// On a miss binarySearch returns -(insertionPoint)-1, so -pos-1 recovers the slot: pos -3
		// gives 2.
		int insertionPoint = (pos >= 0) ? pos : -pos - 1;

		// A duplicate key adds no entry. For index keys the stored key takes the new entity
		// pointer, and the value argument is never stored in this leaf.
		if (pos >= 0) {
			AKey entry = keys.get(pos);
			if (entry.get_type() == AKey.TYPE_IDX) {
				copyPointer(key, entry);
			}
		} else {
			keys.add(insertionPoint, key);
		}

		long ns_2 = System.nanoTime();
		LNodeStats.lnodeInsert2Time += (ns_2 - ns_1);

		tree.removeListener(this);

		long ns_3 = System.nanoTime();
		LNodeStats.lnodeInsert3Time += (ns_3 - ns_2);

		// Only the tree's root is tested here. When it is full, this leaf is split and a new root
		// BranchNode takes the right half's first key as separator, with this leaf and the right
		// leaf as its two children.
		if (tree.cursor.root.isFull()) {
			Node2 right = split();

			BranchNode newRoot = new BranchNode(tree);

			newRoot.keys.add(right.first());

			newRoot.childPtrs.add(blockPtr);
			newRoot.childPtrs.add(right.blockPtr);
			tree.cursor.root = newRoot;

			tree.writeNode((BranchNode) tree.cursor.root);
		}

		long ns_4 = System.nanoTime();
		LNodeStats.lnodeInsert4Time += (ns_4 - ns_3);

	}

	@Override
	public AKey first() {
		if (keys.size() > 0) {
			return keys.get(0);
		} else {
			return null;
		}
	}

	@Override
	public AKey last() {
		// Unlike first, this throws IndexOutOfBoundsException on an empty leaf.
		return keys.get(keys.size() - 1);
	}

	@Override
	public boolean isFull() {
		// Full once the key count reaches branchingFactor, e.g. 4 keys with a factor of 4.
		if (keys.size() > tree.cursor.branchingFactor - 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isUnderflow() {
		// Integer division sets the limit: with a factor of 5, fewer than 2 keys is an underflow.
		if (keys.size() < tree.cursor.branchingFactor / 2) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isOverflow() {
		// Over half capacity, e.g. 3 keys with a factor of 4.
		if (this.keys.size() > halfCapacity()) {
			return true;
		} else {
			return false;
		}
	}

	private int halfCapacity() {
		return tree.cursor.branchingFactor / 2;
	}

	@Override
	public Node2 findLeaf(AKey key) {
		return this;
	}

	@Override
	public byte[] get(AKey key) {
		// The result comes back through the key argument, not the return value. A hit copies the
		// stored pointer into key, a miss sets its ptr_entity to -1 (key must be an IdxKey), and
		// null is always returned.
		int pos = Collections.binarySearch(keys, key, comparator);
		if (pos >= 0) {
			AKey skey = keys.get(pos);
			if (skey.get_type() == AKey.TYPE_IDX) {
				copyPointer(skey, key);
			}
		} else {
			IdxKey ikey = (IdxKey) key;
			ikey.ptr_entity = -1;
		}
		return null;
	}

	@Override
	public void update(AKey key) {
		int idx = Collections.binarySearch(keys, key, comparator);
		if (idx >= 0) {
			copyPointer(key, keys.get(idx));

			tree.removeListener(this);
		}
	}

	@Override
	public void remove(AKey key) {
		// The removed key's pointer is copied into the caller's key, so the caller sees what was
		// stored.
		int idx = Collections.binarySearch(keys, key, comparator);
		if (idx >= 0) {
			AKey ptr = keys.remove(idx);
			if (ptr.get_type() == AKey.TYPE_IDX) {
				copyPointer(ptr, key);
			}

			tree.removeListener(this);
		}
	}

	@Override
	public void merge(Node2 next) {
		// The right sibling's keys are appended in order, so they must all be greater than this
		// leaf's. This leaf then takes over right's next link, and the leaf after it gets its prev
		// pointed back here.
		LeafNode2 right = ((LeafNode2) next);

		keys.addAll(right.keys);

		this.next = right.next;
		tree.removeListener(this);
		tree.addListener(next);

		if (this.next != -1) {
			LeafNode2 nextLeaf = (LeafNode2) tree.nodeOrLoad(this.next);
			nextLeaf.prev = this.blockPtr;
			tree.removeListener(nextLeaf);
		}
	}

	@Override
	public LeafNode2 asKeyLeaf() {
		return this;
	}

	@Override
	public LeafNode2 asLeaf() {
		return this;
	}

}
