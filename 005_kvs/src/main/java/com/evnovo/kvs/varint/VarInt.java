/*
 * Variable-length longs, 7 bits per byte, lowest bits first, with the high bit set on every byte
 * except the last.
 */
package com.evnovo.kvs.varint;

import java.nio.ByteBuffer;

public final class VarInt
{
	public static long readVarLong(ByteBuffer buffer) {
		long result = 0;
		int shift = 0;
		byte b;

		do {
			b = buffer.get();
			result |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);

		return result;
	}

	public static byte[] writeVarLong(long value) {
		// Counts significant bits rounded up to 7-bit groups. For example, 300 has 9 bits, giving
		// 2 bytes: 0xAC, 0x02. Zero is forced to 1 byte, and a negative value takes 10 bytes.
		int numberOfBytes = (64 - Long.numberOfLeadingZeros(value) + 6) / 7;
		if (numberOfBytes == 0)
			numberOfBytes = 1;
		byte[] result = new byte[numberOfBytes];

		for (int i = 0; i < result.length - 1; ++i) {
			result[i] = (byte) (value & 0x7F);
			result[i] |= 0x80;
			value >>= 7;
		}
		result[result.length - 1] = (byte) (value & 0x7F);
		return result;
	}
}
