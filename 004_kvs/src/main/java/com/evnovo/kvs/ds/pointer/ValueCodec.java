/*
 * Converts single values to and from bytes by the numeric type codes listed below. encodeValue
 * writes just the value, with no type or length, so decodeValue needs the type from elsewhere,
 * such as the flags of a FlaggedData via decodeFlagged. readValue instead reads from a stream the
 * caller passes in, so several values can be read one after another. Codes outside the list throw.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.codec.StringCodec;

import java.io.UnsupportedEncodingException;

/**
 * Types:
 * 
 * 1 BYTE
 * 
 * 2 SHORT
 * 
 * 3 INT
 * 
 * 4 LONG
 * 
 * 5 FLOAT
 * 
 * 6 DOUBLE - 8 Bytes
 * 
 * 7 STRING (List of bytes)
 * 
 * 8 BYTES
 * 
 * 10 NULL
 * 
 */

public class ValueCodec {
	private ValueCodec() {
	}

	/**
	 * The value's class must match the code; for example, type 4 with an Integer throws
	 * ClassCastException.
	 */
	public static byte[] encodeValue(Object value, int type) {
		ByteStream stream = new ByteStream(0);

		// Type 10 writes nothing and yields an empty array.
		if (type != 10) {
			if (type == 1) {
				stream.writeByte(((Byte) value).byteValue());
			} else if (type == 2) {
				stream.writeShort(((Short) value).shortValue());
			} else if (type == 3) {
				stream.writeInt(((Integer) value).intValue());
			} else if (type == 4) {
				stream.writeLong(((Long) value).longValue());
			} else if (type == 5) {
				stream.writeFloat(((Float) value).floatValue());
			} else if (type == 6) {
				stream.writeDouble(((Double) value).doubleValue());
			} else if (type == 7) {
				String value2 = (String) value;
				try {
					// Strings are stored as raw bytes in StringCodec.charset with no length
					// prefix, so the whole array is the text.
					stream.writeBytes(value2.getBytes(StringCodec.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (type == 8) {
				byte[] bytes = (byte[]) value;
				stream.writeBytes(bytes);
			} else {
				throw new RuntimeException("unknown type :" + type);
			}
		}
		stream.trim();
		return stream.data;
	}

	public static Object decodeFlagged(FlaggedData flaggedData) {
		return decodeValue(flaggedData.getType(), flaggedData.data);
	}
	
	/**
	 * Decodes the whole array as one value; numeric types are read from its start.
	 */
	public static Object decodeValue(int type, byte[] data) {
		ByteStream stream = ByteStream.wrap(data);
		if (type == 10) {
			return null;
		} else if (type == 1) {
			return stream.readByte();
		} else if (type == 2) {
			return stream.readShort();
		} else if (type == 3) {
			return stream.readInt();
		} else if (type == 4) {
			return stream.readLong();
		} else if (type == 5) {
			return stream.readFloat();
		} else if (type == 6) {
			return stream.readDouble();
		} else if (type == 7) {
			try {
				return new String(data, StringCodec.charset);
			} catch (UnsupportedEncodingException e) {
				// If the charset is not supported, the trace is printed and the method falls
				// through to return null.
				e.printStackTrace();
			}
		} else if (type == 8) {
			return data;
		} else {
			throw new RuntimeException("unknown type :" + type);
		}
		return null; // null on error
	}

	public static Object readValue(int type, ByteStream stream) {
		if (type == 10) {
			return null;
		} else if (type == 1) {
			return stream.readByte();
		} else if (type == 2) {
			return stream.readShort();
		} else if (type == 3) {
			return stream.readInt();
		} else if (type == 4) {
			return stream.readLong();
		} else if (type == 5) {
			return stream.readFloat();
		} else if (type == 6) {
			return stream.readDouble();
		} else if (type == 7) {
			// Strings and byte arrays come from the stream's readString and readByteArray, which,
			// unlike decodeValue, read from the stream's current position.
			return stream.readString();
		} else if (type == 8) {
			return stream.readByteArray();
		} else {
			throw new RuntimeException("unknown type :" + type);
		}
	}

}
