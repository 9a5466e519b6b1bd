/*
 * Contract for index key cursors: check hasNext before next; getQuery returns the owning query.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.store.query.QueryException;

public abstract class KeyCursor {

	public abstract boolean hasNext();

	public abstract AKey next() throws QueryException;

	public abstract IndexQuery getQuery();

}
