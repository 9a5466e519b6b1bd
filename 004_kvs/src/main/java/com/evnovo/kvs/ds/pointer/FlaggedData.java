/*
 * Pairs a payload with an int of packed flags and serializes them as the 4-byte flags followed by
 * the data; getType reads the type from bits 16-19 of the flags.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.codec.ByteStream;

public class FlaggedData {
	public byte[] data;
	public int flags;

	public FlaggedData(byte[] data, int flags) {
		this.data = data;
		this.flags = flags;
	}
	
	public int getType() {
		return PackedFields.getType(flags);
	}
	
	/**
	 *    Bytes
	 *    
	 *    4B - 0 - 3
	 *      - Flags
	 *    n - 4 - n
	 *      - Data
	 */
	public byte[] toBytes() {
		// Zero flags are refused, so an encoded array never begins with four zero bytes.
		if (!(flags != 0)) {
			throw new RuntimeException("flags == 0");
		}
		ByteStream parser = new ByteStream(4 + data.length);
		parser.writeInt(flags);
		parser.writeBytes(data);

		if (!(parser.data.length <= (4 + data.length))) {
			throw new RuntimeException("parser.buf.length > (4 + data.length)");
		}
		return parser.data;
	}

	public static FlaggedData fromBytes(byte[] data) {
		ByteStream parser = ByteStream.wrap(data);
		int flags = parser.readInt();
		PackedFields.getType(flags);
		// Negative flags, meaning bit 31 is set, are rejected as well as zero.
		if (!(flags >= 0)) {
			throw new RuntimeException("(flags < 0)");
		}
		if (!(flags != 0)) {
			throw new RuntimeException("(flags == 0)");
		}

		// Everything after the 4-byte flags is the data; for flags 0x00070003 and a 3-byte payload
		// the encoded array is 7 bytes.
		byte[] newData = new byte[data.length - 4];
		parser.readBytesInto(newData);
		return new FlaggedData(newData, flags);
	}
	
	
	
}
