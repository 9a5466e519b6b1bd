/*
 * Orders AKeys by the object returned from VKey.get_name(). Both names must be non-null and of the
 * same class. Strings, Integers and Longs compare in their natural order, and arrays are cast to
 * byte[] and compared by ByteArrayComparator. A null name throws RuntimeException directly.
 * Failures inside the try leave as DatastoreException.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.store.DatastoreException;

public class VKeyComparator extends com.evnovo.kvs.cursor.KeyComparator {
	private ByteArrayComparator bytesComparator = new ByteArrayComparator();

	@Override
	public int compare(AKey v1, AKey v2) {
		return compareKeys(v1, v2);
	}

	public int compareKeys(AKey a1, AKey a2) {
		VKey key1 = (VKey) a1;
		VKey key2 = (VKey) a2;
		Object o1 = key1.get_name();
		Object o2 = key2.get_name();
		if (o1 == null) {
			throw new RuntimeException("(o1 == null)");
		}
		if (o2 == null) {
			throw new RuntimeException("(o2 == null)");
		}

		try {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			// Mixed types, such as an Integer against a Long, throw here and come out wrapped as
			// DatastoreException. So does any array that is not a byte[].
			if (!o1.getClass().equals(o2.getClass())) {
				throw new RuntimeException("cannot compare different types");
			}

			if (o1 instanceof String) {
				return ((String) o1).compareTo((String) o2);
			} else if (o1 instanceof Integer) {
				return ((Integer) o1).compareTo((Integer) o2);
			} else if (o1 instanceof Long) {
				return ((Long) o1).compareTo((Long) o2);
			} else if (o1.getClass().isArray()) {
				byte[] kbytes = (byte[]) o1;
				byte[] vbytes = (byte[]) o2;
				return bytesComparator.compareBytes(kbytes, vbytes);
			} else {
				throw new RuntimeException("uknown type: " + o1.getClass());
			}
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}

}
