/*
 * Supplies leaves, in next-link order, to ForwardRangeIterator, along with the start position in
 * the first leaf. With a range it seeks the leaf for from, or starts at the first leaf when from
 * is null. It stores to for the caller to check, and yields no leaf at all when from sorts after
 * to. mode chooses how each following leaf is read: 1 uses loadNodeAtRoot and 2 uses nodeOrLoad.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.key.AKey;
import java.util.NoSuchElementException;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.KvQuery;
import com.evnovo.kvs.store.query.RangePolicy;

import java.util.Collections;

public class NodeCursor implements NodeIterator {
	private ValueLeafNode node;
	public int pos = 0;
	public KvQuery.Range range;
	private TreeController context;
	public AKey from = null;
	public AKey to = null;
	public int mode = 1;
	int nodeIndex = 0;

	public NodeCursor(TreeController context0, KvQuery.Range r) {
		this.context = context0;
		this.range = r;
		Node2 root = this.context.currentNode();
		// A root with an unset position is used directly as the only leaf, and from and to stay
		// null, so the range bounds are never applied.
		if (root.blockPtr == TreeController.UNSET_POSITION) {
			this.node = (ValueLeafNode) root;
			return;
		}

		if (r.from != null) {
			this.from = r.from;
		}

		if (r.to != null) {
			this.to = r.to;
		}

		// Example: with from 10 and to 5 the comparison is positive, node becomes null, and
		// hasNext is false from the start.
		if (from != null && to != null) {
			int sofar = -1;
			int t = context.pageInfo.compare(this.from, this.to);
			if (t > 0) {
				this.node = null;
				return;
			}
		}

		if (r.from != null) {
			this.seek(this.from, root);
		} else {
			this.node = (ValueLeafNode) root.firstLeaf();
		}
	}

	public NodeCursor(TreeController context0) {
		this.context = context0;
		Node2 root = this.context.currentNode();
		if (root.blockPtr == TreeController.UNSET_POSITION) {
			this.node = (ValueLeafNode) root;
			return;
		}

		this.node = (ValueLeafNode) root.firstLeaf();
	}

	@Override
	public ValueLeafNode next() {
		if (this.node == null) {
			throw new NoSuchElementException("node == null");
		}

		ValueLeafNode node0 = this.node;

		if (this.node.next >= 0) {
			this.node = readNode(this.node.next);
		} else {
			this.node = null;
		}
		return node0;
	}

	@Override
	public boolean hasNext() {
		if (this.node != null) {
			return true;
		} else {
			return false;
		}
	}

	private ValueLeafNode readNode(long ptr) {
		ValueLeafNode n = null;
		
		if (this.mode == 1) {
			n = (ValueLeafNode) this.context
					.loadNodeAtRoot(ptr);
		} else if (this.mode == 2) {
			n = (ValueLeafNode) this.context
					.nodeOrLoad(ptr);
		} 

		
		// Any mode other than 1 or 2 leaves n null, so reading the next leaf fails with
		// KvException.
		if (n == null) {
			throw new KvException("node == null, cannot read node with ts");
		}
		return n;
	}

	/**
	 * Finds the leaf that findLeaf picks for the key, then the first position whose key is not
	 * below it. binarySearch returns -(insertion point)-1 when the key is absent, so -3 becomes
	 * pos 2. An exact match moves one further under EXCLUSIVE. pos may equal the leaf's key count,
	 * which the forward iterator treats as the start of the next leaf.
	 */
	private void seek(AKey key, Node2 root) {
		this.node = (ValueLeafNode) root.findLeaf(key);
		int idx = Collections.binarySearch(node.keys, key,
				context.pageInfo);
		this.pos = (idx >= 0) ? idx : (-idx - 1);
		if (idx >= 0) {
			if (range.policy1 == RangePolicy.EXCLUSIVE) {
				pos++;
			}
		}
	}
}
