/*
 * Record of a type byte, a kind byte and a long offset, written and read in that order through
 * ByteStream. toBytes allocates SIZE (26) bytes, but only the first ten are written, and fromBytes
 * reads just those ten.
 */
package com.evnovo.kvs.record;

import com.evnovo.kvs.codec.ByteStream;

import java.io.IOException;

public class Anchor extends Record {

	public byte kind;
	public long offset;
	public final static int SIZE = 26;

	public Anchor(byte type, byte tp, long offset) {
		super();
		this.type = type;
		this.kind = tp;
		this.offset = offset;
	}

	public byte[] toBytes() {
		ByteStream bs = new ByteStream(SIZE);
		bs.writeByte(type);
		bs.writeByte(kind);
		bs.writeLong(offset);
		return bs.data;
	}

	public static Anchor fromBytes(byte[] bs) throws IOException {
		ByteStream bbuf = ByteStream.wrap(bs);
		byte tp = bbuf.readByte();
		byte tp2 = bbuf.readByte();
		long off = bbuf.readLong();
		return new Anchor(tp, tp2, off);
	}
}
