/*
 * Int codes for sort direction, stored in Query.Sort.direction.
 */
package com.evnovo.kvs.store.query;

public class SortDirection
{
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;
}
