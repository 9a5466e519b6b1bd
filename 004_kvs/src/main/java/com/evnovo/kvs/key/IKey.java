/*
 * Integer key whose bytes are the big-endian encoding of its value. copy wraps the same int in a
 * new Integer, and toString and copy throw on a null value.
 */
package com.evnovo.kvs.key;

import com.evnovo.kvs.codec.BigEndianCodec;

public class IKey extends VKey {

	private Integer value;

	public IKey(Integer value) {
		this.value = value;
	}

	public int get_type() {
		return TYPE_INT;
	}

	public Integer get_name() {
		return value;
	}

	public byte[] to_bytes() {
		return BigEndianCodec.encodeInt(value);
	}

	public String toString() {
		return value.toString();
	}

	public IKey copy() {
		return new IKey(new Integer(value.intValue()));
	}
}
