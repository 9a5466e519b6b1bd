/*
 * Yields key/value pairs from the leaves returned by a NodeRangeIterator, reading each leaf from a
 * higher index down to index 0. pos starts at the cursor's index. When pos reaches -1, the
 * cursor's next leaf is taken at its last key. advance runs in the constructor and after each
 * next, so hasNext is precomputed. Iteration stops at the first key below cursor.end, and also at
 * end itself unless policy2 is INCLUSIVE. mode is passed to the cursor as its direction.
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

public class ReverseRangeIterator implements KvIterator {
	private NodeRangeIterator cursor;
	private ValueLeafNode node;
	TreeController context;
	private int pos = -1;
	private boolean hasNext = false;

	public ReverseRangeIterator(TreeController context0, KvQuery.Range r, int mode)
			throws KvException {
		try {
			this.context = context0;
			this.cursor = new NodeRangeIterator(context0, r);
			this.cursor.direction = mode;
			this.hasNext = advance();
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	public ReverseRangeIterator(TreeController context0, int mode)
			throws KvException {
		try {
			this.context = context0;
			this.cursor = new NodeRangeIterator(context0);
			this.cursor.direction = mode;
			this.hasNext = advance();
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	@Override
	public KvPair next() throws KvException {
		try {
			// This NoSuchElementException is caught by the last clause and reaches the caller as a
			// KvException.
			if (!this.has_next()) {
				throw new NoSuchElementException("");
			}
			AKey key = (this.node).keys.get(pos);
			byte[] value = (this.node).values.get(pos);
			pos--;
			KvPair kv = new KvPair(key, value);
			this.hasNext = advance();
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
	 * Example: a 4-key leaf entered at index 2 yields indices 2, 1 and 0. At -1 the next leaf is
	 * loaded, and for a 4-key leaf pos becomes 3.
	 */
	private boolean advance() {
		if (this.node == null && this.cursor.hasNext()) {
			this.node = this.cursor.next();
			this.pos = this.cursor.index;
		}

		if (this.node == null) {
			return false;
		}
		if (this.pos == -1 && !this.cursor.hasNext()) {
			return false;
		}
		if (this.pos == -1 && this.cursor.hasNext()) {
			this.node = this.cursor.next();
			this.pos = this.node.keys.size() - 1;
		}

		// With end 20, key 21 continues, key 20 continues only under INCLUSIVE, and key 19 ends
		// the iteration.
		if (this.cursor.end != null) {
			VKey key = (VKey) this.node.keys.get(pos);
			int r = context.pageInfo.compare(key, cursor.end);
			if (r == 0 && this.cursor.range.policy2 == RangePolicy.INCLUSIVE) {
				return true;
			}
			if (r > 0) {
				return true;
			}
			return false;
		}
		return true;
	}
}
