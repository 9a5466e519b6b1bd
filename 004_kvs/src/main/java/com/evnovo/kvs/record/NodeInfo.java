/*
 * Describes a node by its low and high values, its left and right neighbours, and a packed int
 * named level whose parts the static and instance accessors extract. readFrom reads four longs and
 * then the int, in the order writeTo writes them, 36 bytes in all.
 */
package com.evnovo.kvs.record;

import com.evnovo.kvs.codec.ByteStream;

public class NodeInfo {
	public long left = -1;
	public long high = -1;
	public long low;
	public long right;

	public int level = 0;
	public static int DATA_MASK = 0x003FFFFF;
	public static int KIND_MASK = 0xfe000000;
	public static int LEVEL_MASK = (0x01C00000);
	public static int KIND_LEAF = 0;
	public static int KIND_INNER_A = 1;
	public static int KIND_INNER_B = 2;

	// kind in the top 7 bits, level in bits 22-24, data in the low 22 bits
	public static int pack(int kind, int level, int data) {
		// No masking is done, so a level above 7 or data above 0x3FFFFF spills into the next
		// field. For example, kind 1, level 2 and data 5 give 0x02000000 | 0x00800000 | 5 =
		// 0x02800005, and getKind, getLevel and getData return 1, 2 and 5.
		return data | kind << 25 | level << 22;
	}

	public void reset() {

	}

	public NodeInfo(long low, long high, long left, long right, int level) {
		super();
		this.low = low;
		this.high = high;
		this.left = left;
		this.right = right;
		this.level = level;
	}

	public int getData() {
		return (level & DATA_MASK);
	}

	public int getKind() {
		// KIND_MASK includes the sign bit, so the unsigned shift keeps kinds 64 to 127 positive
		// where a signed shift would make them negative.
		return (level & KIND_MASK) >>> 25;
	}

	public int getLevel() {
		return (level & LEVEL_MASK) >>> 22;
	}

	public static int dataOf(int level2) {
		return (level2 & DATA_MASK);
	}

	public static int kindOf(int level2) {
		return (level2 & KIND_MASK) >>> 25;
	}

	public static int levelOf(int level2) {
		return (level2 & LEVEL_MASK) >>> 22;
	}

	private void writeTo(ByteStream bs) {
		bs.writeLong(low);
		bs.writeLong(high);
		bs.writeLong(left);
		bs.writeLong(right);
		bs.writeInt(level);
	}

	public static NodeInfo readFrom(ByteStream bs) {
		long low = bs.readLong();
		long high = bs.readLong();
		long left = bs.readLong();
		long right = bs.readLong();
		return new NodeInfo(low, high, left, right, bs.readInt());
	}

}
