/*
 * Yields a query's key/value pairs one at a time, with has_next checked before each next.
 */
package com.evnovo.kvs.kv;

public interface KvIterator {
	public KvPair next();
    public boolean has_next() ;
}
