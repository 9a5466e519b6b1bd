/*
 * Walks index leaf pages in descending key order, one key at a time. A ReverseRangeCursor supplies
 * the pages and the starting slot in the first page. The slot counts down, and -1 marks a used-up
 * page, which is why the field starts at -1. hasNext loads pages and checks the lower bound; next
 * relies on it before reading a key and stepping back.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.store.query.Query;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

public final class DescendingRangeCursor extends Cursor {

	IndexCursor index;
	private ReverseRangeCursor reader;
	private LeafNode page;
	private int position = -1;


	public DescendingRangeCursor(IndexCursor index, Query.Range _range) {
		this.index = index;
		reader = new ReverseRangeCursor(index.tree, _range);
	}
	
	public DescendingRangeCursor(IndexCursor index, ArrayList<LongPairKey> offsets) {
		this.index = index;
		reader = new ReverseRangeCursor(index.tree, offsets);
	}

	public DescendingRangeCursor(IndexCursor index) {
		this.index = index;
		reader = new ReverseRangeCursor(index.tree, (ArrayList<LongPairKey>)null);
	}

	@Override
	public IndexCursor getIndex() {
		return index;
	}

	@Override
	public AKey next() {
		if(!hasNext())
			return null;
		
		if(page == null) return null;
		// Reads the current slot, then steps one place toward the start of the page.
		AKey key = page.keys.get(position--);
		return key;
	}

	@Override
	public boolean hasNext() {
		try {
			if(page == null) {
				if(reader.hasNext()) {
					page = reader.next();
					// The first page starts at the slot the reader found, so a range can begin
					// partway into a page.
					position = reader.index;
				}
			}

			if(page == null)
				return false;
			
			if(position == -1) {
				if(!reader.hasNext())
					return false;
			}
			
			if(position == -1) {
				if(reader.hasNext()) {
					page = reader.next();
					// A newly loaded page is read from its last key downward.
					position = page.keys.size() - 1;
				}
			}
			
			// Without a bound all keys qualify. Otherwise a key must compare greater than the
			// bound, or equal to it under an INCLUSIVE end policy: for bound 5 and keys 7, 6, 5, 4
			// the cursor yields 7 and 6, and also 5 only if inclusive.
			if(reader.to == null)
				return true;
			else {
				IdxKey key = (IdxKey)page.keys.get(position);
				index.fillKey(key);
				int comp = index.tree.nodeTypes.compare(key, reader.to);
				if(comp == 0) {
					if(reader.range.policy2 == Query.Range.RangePolicy.INCLUSIVE) return true;
				}
				if(comp > 0)
					return true;
				else
					return false;
			}
		} catch (QueryException e) {
			if (Datastore2.verbose)
				e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			// I/O failures leave as UncheckedIOException because hasNext declares no checked
			// exceptions.
			throw new UncheckedIOException(e);
		}
	}
}
