/*
 * Iterates every key of a tree's leaf pages from the first slot of the first page onward, with no
 * bounds. hasNext fetches pages from a NodeIterator and moves on when the slot reaches the page's
 * key count. next then reads the slot and advances it.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.page.LeafNode;

public final class ScanCursor extends Cursor {

	private NodeIterator iterator;
	private LeafNode page;
	private int position;

	public ScanCursor(CursorBase cursor) {
		iterator = new NodeIterator(cursor.tree);
	}

	@Override
	public IndexCursor getIndex() {
		// Reports no index, even when built from an IndexCursor.
		return null;
	}

	@Override
	public AKey next() {
		if(!hasNext())
			return null;
		
		if(page == null) return null;
		AKey key = page.keys.get(position++);
		return key;
	}

	@Override
	public boolean hasNext() {
		try {
			if(page == null) {
				if(iterator.hasNext()) {
					page = iterator.next(); 
					position = 0;
				}
			}

			if(page == null)
				return false;
			
			boolean endOfPage = position == page.keys.size(); 
			if(!endOfPage)
				return true;
			
			if(!iterator.hasNext())
				return false;
			
			page = iterator.next();
			position = 0;
			
			return true;
		} catch (QueryException e) {
			throw new IllegalStateException(e);
		}
	}

}
