/*
 * Public mutable holder for an index entry's root key, out and in keys, flags, named property
 * values and a dirty marker that starts false.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.PropertyValue;

import java.util.Map;

public class IndexRecord {
	public IdxKey rootKey;
	public IdxKey[] outKeys;
	public IdxKey[] inKeys;
	public short[] flags;
	public Map<String, PropertyValue> values;
	public boolean dirty;

	public IndexRecord() {
		dirty = false;
	}

}
