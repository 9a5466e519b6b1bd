/*
 * Splits the four bytes from Other.type_and_size into a type and a size, then prints the size both
 * unsigned and as a signed short.
 */
package com.evnovo.parcer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

public class Test_type_and_size {
	public Test_type_and_size() {
		test_type_and_size();
	}
	
	private void test_type_and_size() {
		int UNSIGNED_SHORT = 65535;
		byte[] b = Other.type_and_size((short)555, (short) UNSIGNED_SHORT);
		test_type_size(b);
	}
	
	public static void test_type_size(byte[] b) {
        try {
        	ByteArrayInputStream bis = new ByteArrayInputStream(b);
			BufferedInputStream in = new BufferedInputStream(bis);
			
			// little-endian 16-bit values: low byte first, then high byte
			int type = (((byte) in.read() << 0) & 0x00FF | (((byte) in.read()) << 8) & 0xFF00);
			int size = (((byte) in.read() << 0) & 0x00FF | (((byte) in.read()) << 8) & 0xFF00);
			
			// For example, bytes FF FF give size 65535, which prints as -1 here.
			short signedSize = (short) size;
            
            System.out.println("type: " + type);
            System.out.println("size: " + size);
            System.out.println("size: " + signedSize);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		new Test_type_and_size();
	}
}
