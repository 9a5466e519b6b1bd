/*
 * Long key whose bytes are the big-endian long encoding of its value. copy wraps the same long in
 * a new Long, and toString and copy throw on a null value.
 */
package com.evnovo.kvs.key;

import com.evnovo.kvs.codec.BigEndianCodec;

public class LKey extends VKey {

	private Long value;

	public LKey(Long value) {
		this.value = value;
	}

	public int get_type() {
		return TYPE_LONG;
	}

	public Long get_name() {
		return value;
	}

	public byte[] to_bytes() {
		return BigEndianCodec.encodeLong(value);
	}

	public String toString() {
		return value.toString();
	}

	public LKey copy() {
		return new LKey(new Long(value.longValue()));
	}
}
