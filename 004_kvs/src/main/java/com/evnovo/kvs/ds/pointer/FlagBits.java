/*
 * Packs an int into the upper 16 bits of a word and sets or clears low flag bits, which
 * getHighBits shifts back out with the flags dropped.
 */
package com.evnovo.kvs.ds.pointer;

public class FlagBits {

	public static final int SHIFT_16 = 16;

	public static final int FLAGS_MASK_3 = 3;

	public static final int FLAG_BIT_2 = 2;

	public static final int FLAGS_NONE = 0;
	
	public static int getHighBits(int v) {
		return (v >>> SHIFT_16);
	}
	
	/**
	 * The top 16 bits of v are lost. flag1 is applied last, so it decides bit 1, which mask 3 also
	 * covers: v=1, true, false gives 65536|3=65539, then 65537.
	 */
	public static int withBothFlags(int v, boolean flag0, boolean flag1) {
		return withFlagBit2(withFlagMask3(v << SHIFT_16, flag0), flag1);
	}
	
	public static int withFlagBit2(int v, boolean flag) {
		if(flag) {
			return (v | FLAG_BIT_2);
		}
		return (v & ~FLAG_BIT_2);
	}
	
	public static boolean hasFlagBit2(int v) {
		if((v & FLAG_BIT_2) != 0) {
			return true;
		}
		return false;
	}

	public static int withFlagMask3(int v, boolean flag) {
		if(flag) {
			return (v | FLAGS_MASK_3);
		}
		return (v & ~FLAGS_MASK_3);
	}

	public static boolean hasFlagMask3(int v) {
		if((v & FLAGS_MASK_3) != 0) {
			return true;
		}
		return false;
	}
	
}
