/*
 * Walks leaf entries in ascending index order along a NodeCursor's leaf chain, stopping at the
 * range's toKey. has_next does the positioning: it loads the first leaf and start position lazily,
 * moves to the next leaf at index 0 once index reaches the leaf size, and then checks the bound.
 * next calls it and then advances index.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.kv.KvIterator;
import com.evnovo.kvs.kv.KvPair;
import com.evnovo.kvs.kv.KvQuery;
import com.evnovo.kvs.page.LeafPage;

public final class ForwardIterator implements KvIterator {

	private BTree btree;
	private NodeCursor cursor;
	private LeafPage node;
	private int index;

	public ForwardIterator(BTree tree, KvQuery.Range range, int mode) {
		this.btree = tree;
		this.cursor = new NodeCursor(btree, range);
		this.cursor.readMode = mode;
	}

	public ForwardIterator(BTree tree, int mode) {
		this.btree = tree;
		this.cursor = new NodeCursor(btree);
		this.cursor.readMode = mode;
	}

	@Override
	public final KvPair next() {
		if (!has_next()) {
			return null;
		} else {
			if (node != null) {
				AKey key = node.keys.get(index);
				byte[] v = node.values.get(index);
				index++;
				return new KvPair(key, v);
			}

			return null;
		}
	}

	@Override
	public final boolean has_next() {

		int cmp_res;

		try {
			if (node == null) {
				if (cursor.hasNode()) {
					node = cursor.nextNode();
					// Starts at the position NodeCursor found for fromKey. This may equal the leaf
					// size when fromKey is above every key in that leaf, and the check below then
					// moves on to the next leaf.
					index = cursor.position;
				}
			}

			if (node == null) {
				return false;
			}

			if (index == node.keys.size() && !cursor.hasNode()) {
				return false;
			}

			if (index == node.keys.size() && cursor.hasNode()) {
				node = cursor.nextNode();
				index = 0;
			}

			if (cursor.toKey == null) {
				return true;
			}

			VKey v = (VKey) node.keys.get(index);
			// Keys below toKey continue, and an equal key continues only with INCLUSIVE policy2.
			// For example, keys 10, 20, 30 with an exclusive toKey of 20 yield 10 and then stop.
			cmp_res = btree.nodeTypes.compare(v, cursor.toKey);

			if (cmp_res == 0 && cursor.range.policy2 == KvQuery.Range.RangePolicy.INCLUSIVE) {
				return true;
			}
		} catch (QueryException ex) {
			if (Datastore2.verbose) {
				ex.printStackTrace();
			}
			// A cursor failure ends the iteration with false.
			return false;
		}
		if (cmp_res < 0) {
			return true;
		} else {
			return false;
		}
	}
}
