/*
 * Fixed-layout record of a type byte followed by low, high, flags, extra, count and tail, written
 * in that order. fromBytes relies on Java evaluating constructor arguments left to right, so its
 * reads pick the fields up in the same order toBytes wrote them.
 */
package com.evnovo.kvs.record;

import com.evnovo.kvs.codec.ByteStream;

public class ExtendedRecord extends Record {

	public ExtendedRecord(byte type, long low, long high, byte flags,
			long extra, short count, long tail) {
		super();
		this.type = type;
		this.low = low;
		this.high = high;
		this.flags = flags;
		this.extra = extra;
		this.count = count;
		this.tail = tail;
	}

	/**
	 * Instance initialisers run before the constructor body wherever they appear, so the sole
	 * constructor always overwrites these -1 defaults.
	 */
	public long low = -1;
	public long high = -1;
	public byte flags = -1;
	public long extra = -1;
	public short count = -1;
	public long tail = -1;
	/**
	 * Sum of the field widths in write order: 1 + 8 + 8 + 1 + 8 + 2 + 8 = 36 bytes.
	 */
	public final static int SIZE = 1 + 8 + 8 + 1 + 8 + 2 + 8;

	public byte[] toBytes() {
		ByteStream bs = new ByteStream(SIZE);
		bs.writeByte(type);
		bs.writeLong(low);
		bs.writeLong(high);
		bs.writeByte(flags);
		bs.writeLong(extra);
		bs.writeShort(count);
		bs.writeLong(tail);
		return bs.data;
	}

	public static ExtendedRecord fromBytes(byte[] bs) {
		ByteStream bbuf = ByteStream.wrap(bs);
		byte tp = bbuf.readByte();
		return new ExtendedRecord(tp, bbuf.readLong(), bbuf.readLong(),
				bbuf.readByte(), bbuf.readLong(), bbuf.readShort(),
				bbuf.readLong());
	}
}
