/*
 * Compares keys by the value of VKey.get_name(); both names must be non-null and of the same
 * class.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.VKey;

public final class KeyComparator extends com.evnovo.kvs.cursor.KeyComparator {
	private ByteArrayComparator byteComparator;

	public KeyComparator() {
		this.byteComparator = new ByteArrayComparator();
	}

	private static int compareKeys(final AKey k1, final AKey k2) {
		VKey l = (VKey) k1;
		VKey r = (VKey) k2;
		final Object o1 = l.get_name();
		final Object o2 = r.get_name();

		// A null name on either side throws at once.
		if (o1 == null) {
			throw new RuntimeException("(o1 == null)");
		}

		if (o2 == null) {
			throw new RuntimeException("(o2 == null)");
		}

		if ((o1 == null) && (o2 == null)) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}

		try {
			// Strings compare lexicographically, and Integer and Long compare numerically. Arrays
			// go through ByteArrayComparator as unsigned big-endian values. Any other class, or
			// mismatched classes, throws.
			if (o1.getClass().equals(o2.getClass())) {
				if (o1 instanceof String) {
					String ls = (String) o1;
					String rs = (String) o2;
					return ls.compareTo(rs);
				}

				if (o1 instanceof Integer) {
					Integer ll = (Integer) o1;
					Integer rr = (Integer) o2;
					return ll.compareTo(rr);
				}

				if (o1 instanceof Long) {
					Long ll = (Long) o1;
					Long rr = (Long) o2;
					return ll.compareTo(rr);
				}
				if (o1.getClass().isArray()) {
					return ByteArrayComparator
							.compareBytes((byte[]) o1, (byte[]) o2);
				}
			} else {
				throw new RuntimeException(
						"cannot compare different types");
			}

			throw new RuntimeException("uknown type: "
					+ o1.getClass());
		} catch (Exception ex) {
			// Every failure, including the throws above and a cast failure for non-byte arrays,
			// reaches the caller as a RuntimeException wrapping the first exception.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public final int compare(final AKey o1, final AKey o2) {
		return compareKeys(o1, o2);
	}
}
