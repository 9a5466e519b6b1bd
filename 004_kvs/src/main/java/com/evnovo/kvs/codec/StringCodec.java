package com.evnovo.kvs.codec;

import com.evnovo.parcer.ParcerUtils;

/**
 * Stand-in: the name kvs 2.0 callers use for 006 com.evnovo.parcer.ParcerUtils;
 * each member maps to the ParcerUtils member of the same job.
 */
public class StringCodec extends ParcerUtils {

	public static String charset = UTF8;

	public static byte[] toUtf8Bytes(String s) {
		return get_bytes_utf8(s);
	}

	public static String readNullTerminated(byte[] utf8) {
		return bytes_to_string(utf8);
	}

	public static byte[] toBytes(Object value) {
		return value_to_bytes(value);
	}
}
