/*
 * Packs block sizes into the 64-bit trailer and reads count and key length back; both are stored
 * minus one.
 */
package com.evnovo.kvs.block2;

// Packed block header: bits 0..15 count - 1, 16..19 nibbleB, 20..23 nibbleC,
// 24..31 keyLen - 1, 32 and up valueLen.
public final class KeyCodec {

	/**
	 * Inputs are not masked, so the nibbles must fit 4 bits and keyLen - 1 eight; pack(300, 2, 3,
	 * 16, 64) unpacks to count 300 and key length 16.
	 */
	public static long pack(int count, int nibbleB, int nibbleC, int keyLen, int valueLen
	) {
		int len = count;
		len--;

		keyLen--;
		long val = valueLen;
		val = (val << 8) | keyLen;
		val = (val << 4) | nibbleC;
		val = (val << 4) | nibbleB;
		return (val << 16) | len;
	}
	
	public static long maskLow = 0x00_00_00_00_00_00_FF_FFL;
	public static long nibbleMaskB = 0x00_00_00_00_00_00_00_0FL;
	public static long nibbleMaskC = 0x00_00_00_00_00_00_00_0FL;
	public static long byteMask = 0x00_00_00_00_00_00_00_FFL;
	public static long shortMask = 0x00_00_00_00_00_00_FF_FFL;

	public static int unpackLowCount(long word) {
		return (int) (((word & maskLow) >>> 0) + 1L);
	}
	
	
	public static int unpackByteCount(long word) {
		int val = (int) (((word >>> 24) & byteMask) + 1L);
		return val;
	}
}
