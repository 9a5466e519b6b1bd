/*
 * Iterates every key of an index in leaf order. It uses LeafCursor to step between leaves and an
 * index into the current leaf. advance runs in the constructor and after each next, so hasNext is
 * precomputed. getQuery returns null because no query bounds this walk.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import java.util.NoSuchElementException;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.store.DatastoreException;

public class LeafIterator extends KeyCursor {
	private LeafCursor cursor;
	private LeafNode2 node;
	private int index;
	private boolean hasNext = false;

	public LeafIterator(IndexHandle handle) throws KvException {
		try {
			this.cursor = new LeafCursor(handle);
			hasNext = advance();
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	@Override
	public IndexQuery getQuery() {
		return null;
	}

	@Override
	public AKey next() throws KvException {
		try {
			if (!this.hasNext()) {
				throw new NoSuchElementException("");
			}
			AKey key = (this.node).keys.get(index++);
			hasNext = advance();
			return key;
		} catch (DatastoreException dx) {
			throw new KvException(dx);
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	/**
	 * On the first call, takes the first leaf. It stays on the current leaf while index is inside
	 * it, and at the leaf's end moves to the next leaf at index 0. For example, with leaves of 2
	 * and 3 keys, index 2 after the second key loads the second leaf.
	 */
	private boolean advance() {
		if (this.node == null && this.cursor.hasNextLeaf()) {
			this.node = this.cursor.nextLeaf();
			this.index = 0;
		}

		if (node == null) {
			return false;
		}

		boolean iterEnd = (index == this.node.keys.size());

		if (!iterEnd) {
			return true;
		}

		if (iterEnd && this.cursor.hasNextLeaf()) {
			this.node = this.cursor.nextLeaf();
			this.index = 0;
			return true;
		}

		return false;
	}

}
