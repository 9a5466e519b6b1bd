package com.evnovo.kvs.codec;

import com.evnovo.parcer.ByteParser;

/**
 * Stand-in: the name kvs 2.0 callers use for 006 com.evnovo.parcer.ByteParser;
 * each member maps to the ByteParser member of the same job. Despite the name it is
 * little-endian like ByteStream (TDataParcer): the store reads with ByteStream what it
 * writes here (node keys, IdxKey/LKey/IKey.to_bytes) and decodes here what ByteStream
 * wrote (BlockStore record lengths), as 005 does with ByteParser.
 */
public class BigEndianCodec extends ByteParser {

	public static byte[] encodeShort(short a) {
		return short_to_bytes(a);
	}

	public static short decodeShort(byte[] b) {
		return bytes_to_short(b);
	}

	public static byte[] encodeInt(int a) {
		return int_to_bytes(a);
	}

	public static int decodeInt(byte[] b) {
		return bytes_to_int(b);
	}

	public static byte[] encodeLong(long a) {
		return long_to_bytes(a);
	}

	public static long decodeLong(byte[] b) {
		return bytes_to_long(b);
	}
}
