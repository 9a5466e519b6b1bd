package com.evnovo.kvs.kv.cursor;

import java.util.Comparator;

public class ByteArrayComparator implements Comparator<byte[]> {
	@Override
	public int compare(byte[] o1, byte[] o2) {
		return compareBytes(o1, o2);
	}

	// Compares both arrays as unsigned numbers aligned at their last byte;
	// the shorter array counts as having leading zero bytes.
	public int compareBytes(byte[] key1, byte[] key2) {
		int i1 = 0;
		int i2 = 0;
		int len = (key1.length > key2.length) ? key1.length : key2.length;
		// The shorter array starts at a negative index and reads as 0 until its first real byte,
		// so {1} and {0, 1} compare equal, and {2} is greater than {0, 1}.
		int left = key1.length - len;
		int right = key2.length - len;
		for (int idx = 0; idx < len; idx++) {
			if (left >= 0) {
				i1 = (key1[left] & 0xFF);
			}
			if (right >= 0) {
				i2 = (key2[right] & 0xFF);
			}
			if (i1 != i2) {
				return (i1 > i2) ? 1 : -1;
			}
			left++;
			right++;
		}
		return 0;
	}

}
