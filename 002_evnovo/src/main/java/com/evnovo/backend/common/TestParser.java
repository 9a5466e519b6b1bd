/*
 * Reads and writes length-prefixed byte arrays and UTF-8 strings on a ByteBuffer: a 4-byte int
 * length comes first, then the bytes, and -1 marks null.
 */
package com.evnovo.backend.common;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class TestParser {
	public static void put_string(ByteBuffer b, String s) {
		try {
			// A null string is written as length -1 with no payload, so get_string returns null
			// for it again.
			if (s == null) {
				put_bytes(b, null);
			} else {
				byte[] data = s.getBytes("UTF8");
				put_bytes(b, data);
			}					
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public static void put_bytes(ByteBuffer b, byte[] data) {
		if (data == null) {
			b.putInt(-1);
		} else {
			int len = data.length;
			b.putInt(len);
			b.put(data);
		}
	}

	public static byte[] get_bytes(ByteBuffer b) {
		int len = b.getInt();
		// Any negative length decodes as null. A length larger than the bytes left throws
		// BufferUnderflowException before allocation, so the array is never larger than the
		// remaining input.
		if (len >=0 ) {
			if (len > b.remaining()) throw new BufferUnderflowException();
			byte[] data = new byte[len];
			b.get(data);
			return data;
		} else {
			return null;
		}
	}
	
	public static String get_string(ByteBuffer b) {
		try {
			byte[] data = get_bytes(b);
			if (data == null) return null;
			return new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}		
	}
}
