/*
 * Holds an entity's name or id, kind, ancestor and an array of NodePointer entries, and converts
 * them to and from bytes. Each value starts with a 2-byte header whose high byte is a type (7 for
 * a UTF-8 string, 4 for a long) and whose low byte is a size; a header of 0 stands for null. The
 * name or id, kind and ancestor are followed by a short count and then each NodePointer as written
 * by its own writeTo, read back in the same order.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.codec.ByteStream;

import java.io.UnsupportedEncodingException;

public class Record {
	/**
	 * Must be a String or Long when encoding; any other type, including null, makes toBytes throw.
	 */
	public Object nameId;  // Long or String
	public String pKind;
	public String pAncestor;
	public NodePointer[] pData;

	public Record() {}

	public Record(Object nameId, String pKind, String pAncestor, NodePointer[] pData) {
		this.nameId = nameId;
		this.pKind = pKind;
		this.pAncestor = pAncestor;
		this.pData = pData;
	}

	private static Object readValue(ByteStream parser) {
		short flags = parser.readShort();

		// A zero header means null was written.
		if (flags == 0) {
			return null;
		}

		// Prefix
		int size = flags & 0xFF;
		int type = (flags >>> 8) & 0xFF;
		if (!(type <= 0xFF)) {
			throw new RuntimeException("(type > 0xff)");
		}
		if (!(size <= 0xFF)) {
			throw new RuntimeException("(size > 0xff)");
		}

		// String
		if (type == 7) {
			byte[] bytes = new byte[size];
			parser.readBytesInto(bytes);
			
			String text = null;
			try {
				text = new String(bytes, "UTF8");
			} catch (UnsupportedEncodingException  e) {
				e.printStackTrace();
			}
			return text;
		}
		
		// Long
		if (type == 4) {
			return parser.readLong();
		}

		throw new RuntimeException("wrong type: " + type);
	}

	/**
	 * Like readValue but accepts only strings, so a long header in the kind or ancestor slot
	 * throws.
	 */
	private static String readString(ByteStream parser) {
		short flags = parser.readShort();

		if (flags == 0) {
			return null;
		}

		// Prefix
		int size = flags & 0xFF;
		int type = (flags >>> 8) & 0xFF;
		if (!(type <= 0xFF)) {
			throw new RuntimeException("(type > 0xff)");
		}
		if (!(size <= 0xFF)) {
			throw new RuntimeException("(size > 0xff)");
		}

		// String
		if (type == 7) {
			byte[] bytes = new byte[size];
			parser.readBytesInto(bytes);
			
			String text = null;
			try {
				text = new String(bytes, "UTF8");
			} catch (UnsupportedEncodingException  e) {
				e.printStackTrace();
			}
			return text;
		}

		throw new RuntimeException("wrong type: " + type);
	}

	public static Record fromBytes(byte[] bytes) {
		ByteStream parser = ByteStream.wrap(bytes);

		Object nameId = readValue(parser);
		String pKind = readString(parser);
		String pAncestor = readString(parser);
		// The count is a signed short; a negative value makes the array allocation throw
		// NegativeArraySizeException.
		short len = parser.readShort();
		NodePointer[] pData = new NodePointer[len];

		for (int i = 0; i < pData.length; i++) {
			pData[i] = NodePointer.read(parser);
		}
		
		return new Record(nameId, pKind, pAncestor, pData);
	}
	
	public byte[] toBytes() {
		// - String or Long - name_id
		// - String  - pkind
		// - String - pancestor
		// - short   - pdata.length
		// - NodePointer[] - pdata
		ByteStream parser = new ByteStream(100);

		if(nameId instanceof String) {
			writeString(parser, (String)nameId);
		} else if(nameId instanceof Long) {
			// For a Long the header is type 4 with size 8, 0x0408, followed by the 8-byte value.
			int flags = 0;
			// Type: long
			flags |= (4 & 0xFF) << 8;
			// Size
			flags |= (8 & 0xFF) << 0;
			Long value = (Long)nameId;
			parser.writeShort((short)flags);
			parser.writeLong(value.longValue());
			
		} else {
			throw new RuntimeException("uknown type");
		}
		
		writeString(parser, pKind);
		writeString(parser, pAncestor);

		parser.writeShort((short) pData.length);
		for (int i = 0; i < pData.length; i++) {
			pData[i].writeTo(parser);
		}
		parser.trim();

		return parser.data;
	}

	/**
	 * Strings longer than 255 UTF-8 bytes throw because the size must fit in one byte; null writes
	 * a zero header.
	 */
	private void writeString(ByteStream parser, String str) {
		int flags = 0;
		if(str == null) {
			parser.writeShort((short) flags);
			return;
		}
		
		try {
			byte[] bytes = str.getBytes("UTF8");
			int size = bytes.length;
			if (size > 0xFF) {
				throw new RuntimeException("(size > 0xff)");
			}

			// Type: string
			flags |= (7 & 0xFF) << 8;
			// Size
			flags |= (size & 0xFF) << 0;
			// An empty string still gets header 0x0700, which is non-zero, so it reads back as ""
			// rather than null.
			parser.writeShort((short) flags);

			parser.writeBytes(bytes);

		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}
	
	public void printRecord() {
		System.out.println("name_id: " + nameId);
		System.out.println("p_kind: "+  pKind);
		System.out.println("p_ancestor: " + pAncestor);
		System.out.println("pdata.LEN" + pData.length);
		for (int i = 0; i < pData.length; i++) {
			System.out.println("====== pdata =========");
			pData[i].printDebug();
		}
	}
	
}
