/*
 * Walks index keys from high to low, pulling leaves from a ReverseRangeIterator and keeping a
 * one-key lookahead in ready. Each constructor primes the cursor by calling prepareNext, so
 * hasNext already knows whether a key exists before the first next call. next returns the key at
 * position, steps position down, then primes again. When the iterator has an end key, each
 * candidate key is loaded through the query and compared with it; a key equal to the end key is
 * kept only when the range's upper policy is INCLUSIVE.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.store.query.RangePolicy;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class BackwardCursor extends KeyCursor {

	private IndexQuery query;

	private ReverseRangeIterator pageIterator; 

	private LeafNode2 leaf;
	/**
	 * -1 means the current leaf has no keys left, so prepareNext must fetch another leaf.
	 */
	private int position = -1;
	private boolean ready = false;

	public BackwardCursor(IndexQuery query, ArrayList<LongPairKey> tippedKeys, KeyRange range) throws QueryException {
		try {
			this.query = query;
			this.pageIterator = new ReverseRangeIterator(query.context, tippedKeys, range);
			ready = this.prepareNext();
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public BackwardCursor(IndexQuery query, ArrayList<LongPairKey> tippedKeys) throws QueryException {
		try {
			this.query = query;
			this.pageIterator = new ReverseRangeIterator(query.context, tippedKeys);
			ready = prepareNext();
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public BackwardCursor(IndexQuery query) throws QueryException {
		try {
			this.query = query;
			this.pageIterator = new ReverseRangeIterator(query.context, null);
			ready = prepareNext();
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	@Override
	public IndexQuery getQuery() {
		return query;
	}

	@Override
	public AKey next() throws QueryException {
		try {
			if (this.hasNext() == false) {
				throw new NoSuchElementException("");
			}
			AKey key = leaf.keys.get(position--);
			ready = this.prepareNext();
			return key;
		} catch (Exception e) {
			throw new QueryException(e, ErrorCode.EC_QUERY_FAILED);
		}
	}

	@Override
	public boolean hasNext() {
		return ready;
	}

	public boolean prepareNext() {
		// The first call takes the first leaf and starts at the index the iterator worked out for
		// the range.
		if (leaf == null && pageIterator.hasNext()) {
			leaf = pageIterator.next(); 
			position = pageIterator.index;
		}
		if (leaf == null) {
			return false; 
		}
		if (position == -1 && pageIterator.hasNext() == false) {
			return false; // iteration completed
		}
		// With the current leaf used up, move to the next leaf and start at its last key, since
		// this cursor walks downward; a leaf of 4 keys starts at 3.
		if (position == -1 && pageIterator.hasNext()) {
			leaf = pageIterator.next();
			position = leaf.keys.size() - 1;
		}
		if (pageIterator.endKey != null) {
			// Loading fills in the key's entity data, which the comparator needs to compare it
			// with the end key.
			IdxKey iKey = (IdxKey) leaf.keys.get(position);
			query.loadKey(iKey);
			int comp = query.context.pageInfo.compare(iKey, pageIterator.endKey);
			if (comp == 0 && pageIterator.range.upperPolicy == RangePolicy.INCLUSIVE) {
				return true;
			}
			// A key still above the end key keeps the cursor ready; one at or below it ends the
			// scan.
			if (comp > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
