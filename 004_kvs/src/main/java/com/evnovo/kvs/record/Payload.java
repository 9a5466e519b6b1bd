/*
 * Record holding a type byte, a NodeInfo header and variable-length data. toBytes writes the type
 * and the NodeInfo fields into the first SIZE (37) bytes and copies data in after them. fromBytes
 * reads the header back and treats every remaining byte as data, so the data length is not stored
 * and follows from the total length.
 */
package com.evnovo.kvs.record;

import com.evnovo.kvs.codec.ByteStream;

public class Payload extends Record {

	public NodeInfo node;
	public byte[] data;
	public final static int SIZE = 1 + 8 + 8 + 8 + 8 + 4;

	public Payload(byte type, NodeInfo node, byte[] data) {
		super();
		this.type = type;
		this.node = node;
		this.data = data;
	}

	public byte[] toBytes() {
		ByteStream bs = new ByteStream(SIZE + data.length);
		bs.writeByte(type);
		bs.writeLong(node.low);
		bs.writeLong(node.high);
		bs.writeLong(node.left);
		bs.writeLong(node.right);
		bs.writeInt(node.level);
		byte[] bsdata = bs.data;
		// the payload follows the fixed-size header
		System.arraycopy(data, 0, bsdata, SIZE, data.length);
		return bsdata;
	}

	public static Payload fromBytes(byte[] bs) {
		ByteStream bbuf = ByteStream.wrap(bs);
		byte tp = bbuf.readByte();
		long low = bbuf.readLong();
		long high = bbuf.readLong();
		long left = bbuf.readLong();
		long right = bbuf.readLong();
		int level = bbuf.readInt();
		NodeInfo n = new NodeInfo(low, high, left, right, level);
		// An input of exactly 37 bytes yields empty data.
		byte[] dt = new byte[bs.length - SIZE];
		System.arraycopy(bs, SIZE, dt, 0, dt.length);
		return new Payload(tp, n, dt);
	}
}
