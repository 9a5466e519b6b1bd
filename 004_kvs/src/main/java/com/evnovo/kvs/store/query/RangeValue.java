/*
 * Single shared instances of KeyComparator2's MinValue and MaxValue markers, exposed as constants.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.cursor.KeyComparator2;

public class RangeValue {

	final public static KeyComparator2.MinValue MIN = new KeyComparator2.MinValue();
	final public static KeyComparator2.MaxValue MAX = new KeyComparator2.MaxValue();
}
