/*
 * Round-trips TDataParcer. One parser is filled with the extreme value of each primitive type,
 * then an empty and a null byte array. A second parser is built over the first one's buf field and
 * reads the values back in write order. The same bytes are then decoded again with a little-endian
 * ByteBuffer, so the two printouts can be compared to check the byte layout.
 */
package com.evnovo.parcer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Test {
	public Test() {
		TDataParcer p = new TDataParcer(4);
		p.write_long((long) Long.MIN_VALUE);
		p.write_long((long) Long.MAX_VALUE);
		p.write_int((int) Integer.MIN_VALUE);
		p.write_int((int) Integer.MAX_VALUE);
		p.write_short((short) Short.MIN_VALUE);
		p.write_short((short) Short.MAX_VALUE);
		// Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, not the most
		// negative, so these pairs test tiny and huge magnitudes.
		p.write_float((float) Float.MIN_VALUE);
		p.write_float((float) Float.MAX_VALUE);
		p.write_double((double) Double.MIN_VALUE);
		p.write_double((double) Double.MAX_VALUE);
		p.write_byte_array(new byte[] {});
		p.write_byte_array(null);
		
		TDataParcer p1 = new TDataParcer(p.buf);
		
		System.out.println("long min: " + p1.read_long());
		System.out.println("long max: " + p1.read_long());
		
		System.out.println("int min: " + p1.read_int());
		System.out.println("int max: " + p1.read_int());
		
		System.out.println("short min: " + p1.read_short());
		System.out.println("short max: " + p1.read_short());
		
		System.out.println("flaot min: " + p1.read_float());
		System.out.println("float max: " + p1.read_float());
		
		System.out.println("double min: " + p1.read_double());
		System.out.println("double max: " + p1.read_double());
		
		System.out.println("read barray: " + p1.read_byte_array());
		System.out.println("read barray: " + p1.read_byte_array());
		
		System.out.println("=============================");
		
		// This pass reads only the numeric fields and leaves the two byte-array fields unread.
		ByteBuffer buf = ByteBuffer.wrap(p.buf).order(ByteOrder.LITTLE_ENDIAN);
		System.out.println("long min: " + buf.getLong());
		System.out.println("long max: " + buf.getLong());

		System.out.println("int min: " + buf.getInt());
		System.out.println("int max: " + buf.getInt());

		System.out.println("short min: " + buf.getShort());
		System.out.println("short max: " + buf.getShort());

		System.out.println("flaot min: " + buf.getFloat());
		System.out.println("float max: " + buf.getFloat());

		System.out.println("double min: " + buf.getDouble());
		System.out.println("double max: " + buf.getDouble());
	}
	
	public static void main(String[] args) {
		new Test();
	}
}
