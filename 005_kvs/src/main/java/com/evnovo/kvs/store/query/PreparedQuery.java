/*
 * Wraps a key cursor and hands it to a new QueryResultIterator on request, so every iterator made
 * from one instance reads the same cursor.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.store.Entity;

public class PreparedQuery
{
	Cursor key_it;

	public PreparedQuery(Cursor key_it)
	{
		this.key_it = key_it;
	}
	
	private QueryResultIterator<Entity> asQueryResultIterator(FetchOptions fetch_options)
	{
		return new QueryResultIterator<Entity>(key_it);
	}
	
	public QueryResultIterator<Entity> asQueryResultIterator()
	{
		return new QueryResultIterator<Entity>(key_it);
	}
}
