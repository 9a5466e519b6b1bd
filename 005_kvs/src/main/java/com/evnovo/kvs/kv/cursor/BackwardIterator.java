/*
 * Walks leaf entries from higher to lower indices, pulling leaves from a RangeCursor and stopping
 * at the range's end key. has_next does all the positioning: it loads the first leaf lazily, moves
 * to the next leaf when index falls to -1, and then checks the bound. next relies on that call and
 * then steps index down.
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

public final class BackwardIterator implements KvIterator {
	BTree btree;
	private RangeCursor cursor;
	private LeafPage node;
	/**
	 * -1 means the current leaf is used up; the next leaf is entered at its last key.
	 */
	private int index = -1;

	public BackwardIterator(BTree t, KvQuery.Range range, int mode) {
		this.btree = t;
		this.cursor = new RangeCursor(t, range);
		this.cursor.mode = mode;
	}

	public BackwardIterator(BTree t, int mode) {
		this.btree = t;
		this.cursor = new RangeCursor(t);
		this.cursor.mode = mode;
	}

	@Override
	public final KvPair next() {
		if (!has_next()) {
			return null;
		} else {
			if (node != null) {
				AKey key = node.keys.get(index);
				byte[] v = node.values.get(index);
				index--;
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
				if (cursor.hasNext()) {
					node = cursor.next();
					index = cursor.index;
				}
			}

			if (node == null) {
				return false;
			}

			if (index == -1 && !cursor.hasNext()) {
				return false;
			}

			if (index == -1 && cursor.hasNext()) {
				node = cursor.next();
				index = node.keys.size() - 1;
			}

			if (cursor.endKey == null) {
				return true;
			}

			// Entries continue while the key is above endKey, and an equal key is returned only
			// with INCLUSIVE policy2. For example, endKey 20 with keys 30, 20 yields 30, then 20
			// only if inclusive.
			VKey v = (VKey) node.keys.get(index);
			cmp_res = btree.nodeTypes.compare(v, cursor.endKey);

			if (cmp_res == 0 && cursor.range.policy2 == KvQuery.Range.RangePolicy.INCLUSIVE) {
				return true;
			}
		} catch (QueryException ex) {
			if (Datastore2.verbose) {
				ex.printStackTrace();
			}
			// A cursor failure ends the iteration with false instead of propagating.
			return false;
		}

		if (cmp_res > 0) {
			return true;
		} else {
			return false;
		}
	}
}
