/*
 * Pairs an index record id with its PropertyDef, for IndexOpener to open.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.index.PropertyDef;

public final class IndexEntry {
	public long id;
	public PropertyDef meta;

	public IndexEntry(long id, PropertyDef meta) {
		this.id = id;
		this.meta = meta;
	}
}
