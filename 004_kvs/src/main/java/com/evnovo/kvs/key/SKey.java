/*
 * String key whose byte form is the UTF-8 encoding of its value. The byte-array constructor
 * decodes its input with StringCodec.readNullTerminated. copy shares the same immutable String.
 */
package com.evnovo.kvs.key;

import com.evnovo.kvs.codec.StringCodec;

public class SKey extends VKey {

	private String value;

	public SKey(String utf8) {
		this.value = utf8;
	}

	public SKey(byte[] name) {
		this.value = StringCodec.readNullTerminated(name);
	}

	public int get_type() {
		return TYPE_STRING;
	}

	public String get_name() {
		return this.value;
	}

	public byte[] to_bytes() {
		return StringCodec.toUtf8Bytes(value);
	}

	public String toString() {
		return value.toString();
	}
	@Override
	public SKey copy() {
		return new SKey(this.value);
	}
}
