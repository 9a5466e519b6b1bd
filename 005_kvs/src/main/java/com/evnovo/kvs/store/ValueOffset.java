/*
 * Holds a stored value either directly or as an offset, reading it through the codec on the first
 * get_value call and caching it afterward.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.ds.file.TaggedRef;

import java.io.IOException;

public class ValueOffset {
	private Object value;
	private long offset = -1;
	private EntityCodec entityCodec;
	private boolean loaded = false;

	public ValueOffset(EntityCodec entityCodec, long offset) {
		this.entityCodec = entityCodec;
		this.offset = offset;
	}

	public ValueOffset(Object value) {
		if (value == null) {
			throw new RuntimeException("if (value == null)");
		}
		this.value = value;
		loaded = true;
	}

	/**
	 * With offset -1 nothing is read and null is returned; the cache test is on value being
	 * non-null, not on loaded.
	 */
	public Object get_value() throws IOException {
		if (value == null) {
		
			if (offset != -1) {
				TaggedRef tr = entityCodec.readValue(offset);
				value = tr.value;
			}
			loaded = true;

		}
		return value;
	}

	public long get_offset() {
		return offset;
	}

}
