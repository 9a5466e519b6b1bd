/*
 * Yields key/value pairs in ascending key order by walking leaves from a NodeCursor. It keeps the
 * current leaf and a position inside it. advance runs once in the constructor and again after each
 * next, so hasNext is always known ahead of the call. Iteration stops at the cursor's upper bound
 * `to`, which the cursor only records and never enforces itself. mode is handed to the cursor and
 * selects how each following leaf is read.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.VKey;
import java.util.NoSuchElementException;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.KvIterator;
import com.evnovo.kvs.kv.KvPair;
import com.evnovo.kvs.kv.KvQuery;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.query.RangePolicy;

public class ForwardRangeIterator implements KvIterator {
	private NodeCursor cursor;
	private ValueLeafNode node;
	private TreeController context;
	private int pos;
	private boolean hasNext = false;

	public ForwardRangeIterator(TreeController context0, KvQuery.Range r, int mode)
			throws KvException {
		try {
			this.context = context0;
			this.cursor = new NodeCursor(context0, r);
			this.cursor.mode = mode;
			hasNext = advance();
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	public ForwardRangeIterator(TreeController context0, int mode)
			throws KvException {
		try {
			this.context = context0;
			this.cursor = new NodeCursor(context0);
			this.cursor.mode = mode;
			hasNext = advance();
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	@Override
	public KvPair next() throws KvException {
		try {
			// This NoSuchElementException is caught by the last catch clause, so the caller
			// receives it wrapped in a KvException.
			if (!this.has_next()) {
				throw new NoSuchElementException("");
			}
			AKey key = node.keys.get(pos);
			byte[] v = node.values.get(pos);
			pos++;
			KvPair kv = new KvPair(key, v);
			hasNext = advance();
			return kv;
		} catch (DatastoreException dx) {
			throw new KvException(dx);
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	@Override
	public boolean has_next() {
		return hasNext;
	}

	/**
	 * On the first call, takes the leaf the cursor sought and the start position the seek found.
	 * When pos has run past the last key of a leaf, moves to the next leaf at position 0. For
	 * example, in a 3-key leaf pos 3 switches to the next leaf's index 0. The method then reports
	 * whether that key is still inside the range.
	 */
	private boolean advance() {
		if (node == null && cursor.hasNext()) {
			node = cursor.next();
			pos = cursor.pos;
		}

		if (node == null) {
			return false;
		}
		if (pos == node.keys.size() && !cursor.hasNext()) {
			return false;
		}
		if (pos == node.keys.size() && cursor.hasNext()) {
			node = cursor.next();
			pos = 0;
		}
		// With to = 50, key 49 continues, key 50 continues only under INCLUSIVE, and key 51 ends
		// the iteration.
		if (cursor.to != null) {
			VKey key = (VKey) node.keys.get(pos);
			int r = context.pageInfo.compare(key, cursor.to);
			if (r == 0 && cursor.range.policy2 == RangePolicy.INCLUSIVE) {
				return true;
			}
			if (r < 0) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}
}
