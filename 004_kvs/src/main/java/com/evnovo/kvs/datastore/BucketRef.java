/*
 * Holds a kind code and a start/end range; the two-argument form sets only start to the given bid
 * and leaves end at -1.
 */
package com.evnovo.kvs.datastore;

public class BucketRef {
	public static final int KIND_A = 1;
	public static final int KIND_B = 2;
	
	public long kind;
	
	public long start = -1;
	public long end   = -1;
	
	public BucketRef(int kind, long start, long end) {
		this.kind = kind;
		this.start = start;
		this.end = end;
	}

	public BucketRef(int kind, long bid) {
		this.kind = kind;
		this.start = bid;
	}

}
