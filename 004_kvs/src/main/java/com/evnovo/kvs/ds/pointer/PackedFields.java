/*
 * Packs a type, a high type and a 16-bit size into one int and reads them back with shifts and
 * masks, with helpers for bits 30 and 31.
 */
package com.evnovo.kvs.ds.pointer;

public class PackedFields {
	
	// Bit31 - 1 bit
	// Bit30 - 1 bit
	// high type - 4 bit - 20-23
	// type - 4 bit - 16-19
	// size - lower 16 bits
	public static final int SHIFT_16 = 16;
	
	public static final int BIT_30 = 0x40000000;
	public static final int BIT_29 = 0x20000000;
	public static final int BIT_31 = 1 << 31;
	
	public static int getType(int flags) {
		// Example: 0x00370010 gives type 7, high type 3 and size 16.
		return (flags >>> SHIFT_16) & 0xf;
	}
	
	public static int getLowBits(int flags) {
		return (flags & 0xffff);
	}
	
	public static int getHighType(int flags) {
		return (flags >>> 20) & 0xf;
	}
	
	
	/**
	 * Only type and size are packed; both are masked, so a size of 0x12345 keeps only 0x2345.
	 */
	public static int packHeaderFlags(int type, int size, boolean flagInline, boolean flagCompressed) {
		int flags = 0;

		// Type
		flags |= (type & 0xf) << SHIFT_16;

		// Size - lower 16 bits
		flags |= (size & 0xffff);

		return flags;
	}
	
	public static int packHeader(int type, int highType, int size) {
		int flags = 0;

		// Type - 16-19
		flags |= (type & 0xf) << SHIFT_16;
		
		// High Type - 20-23
		flags |= (highType & 0xf) << 20;

		// Size - 0-15
		flags |= (size & 0xffff);

		return flags;
	}
	
	
	/**
	 * Bit 30 lies outside the type, high type and size fields, so setting it leaves them
	 * unchanged.
	 */
	public static int withBit30(int v, boolean flag) {
		if(flag) {
			return (v | BIT_30);
		}
		return (v & ~BIT_30);
	}
	public static boolean hasBit30(int v) {
		if((v & BIT_30) != 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Bit 31 is the sign bit; once it is set the int is negative, which FlaggedData.fromBytes
	 * rejects.
	 */
	public static int withBit31(int v, boolean flag) {
		if(flag) {
			return v | BIT_31;
		}
		return (v & ~BIT_31);
	}
	public static boolean hasBit31(int v) {
		if((v & BIT_31) != 0) {
			return true;
		}
		return false;
	}

}
