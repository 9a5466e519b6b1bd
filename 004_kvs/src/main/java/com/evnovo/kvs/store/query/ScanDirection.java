/*
 * Integer scan-order codes; FORWARD is 0, matching Query's default scan_direction.
 */
package com.evnovo.kvs.store.query;

public class ScanDirection {

	final public static int FORWARD = 0;
	final public static int REVERSE = 1;
}
