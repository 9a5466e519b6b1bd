/*
 * Cursor over no keys: hasNext is always false, next returns null, and it carries no query.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.store.query.QueryException;

public class EmptyCursor extends KeyCursor {

	@Override
	public IndexQuery getQuery() {
		return null;
	}

	@Override
	public AKey next() throws QueryException {
		return null;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

}
