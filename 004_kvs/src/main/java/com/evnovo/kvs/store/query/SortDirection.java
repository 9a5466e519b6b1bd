/*
 * Integer sort-order codes for the entries of Query.sort_direction.
 */
package com.evnovo.kvs.store.query;

public class SortDirection {

	final public static int ASCENDING = 0;
	final public static int DESCENDING = 1;
}
