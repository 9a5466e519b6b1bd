/*
 * Orders byte arrays as unsigned big-endian numbers, treating the shorter one as padded with
 * leading zeros.
 */
package com.evnovo.kvs.kv.cursor;

import java.util.Comparator;

public final class ByteArrayComparator implements Comparator<byte[]> {

	public static int compareBytes(byte[] l, byte[] r) {

		final int l_len = l.length;
		final int r_len = r.length;
		int len;
		int ls = 0;
		int rs = 0;
		if (l_len > r_len) {
			len = l_len;
		} else {
			len = r_len;
		}

		/**
		 * смещение "вниз". l (abcd), r (00cd), l.length = 4, r.length = 2
		 */
		ls = l_len - len;
		rs = r_len - len;

		// The shorter array starts at a negative offset and reads as 0 until that offset reaches
		// 0. For example, l={1,2}, r={2} gives len 2 and rs -1, so 1 vs 0 returns 1. Likewise
		// {0,2} vs {2} returns 0.
		for (int i = 0; i < len; i++) {
			int ll = 0;
			int rr = 0;
			if (ls >= 0) {
				ll = 0xFF & l[ls];
			}

			if (rs >= 0) {
				rr = 0xFF & r[rs];
			}
			if (ll != rr) {
				if (ll > rr) {
					return 1;
				} else {
					return -1;
				}
			}
			++ls;
			++rs;
		}
		return 0;
	}

	@Override
	public final int compare(final byte[] o1, final byte[] o2) {

		byte[] l = o1;
		byte[] r = o2;

		return compareBytes(l, r);
	}
}
