/*
 * Record of a type byte and a long offset, written by toBytes and read back by fromBytes in the
 * same order through ByteStream.
 */
package com.evnovo.kvs.record;

import com.evnovo.kvs.codec.ByteStream;

import java.io.IOException;

public class Marker extends Record {

	/**
	 * Matches exactly what toBytes writes, one byte plus eight, so the array has no unused tail.
	 */
	public final static int SIZE = 1 + 8;
	public long offset;

	public Marker(byte type, long offset) {
		super();
		this.type = type;
		this.offset = offset;
	}

	public byte[] toBytes() {
		ByteStream bs = new ByteStream(SIZE);
		bs.writeByte(type);
		bs.writeLong(offset);
		return bs.data;
	}

	public static Marker fromBytes(byte[] bs) throws IOException {
		ByteStream bbuf = ByteStream.wrap(bs);
		byte tp = bbuf.readByte();
		long off = bbuf.readLong();
		return new Marker(tp, off);
	}
}
