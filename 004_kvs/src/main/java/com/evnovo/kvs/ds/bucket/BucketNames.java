package com.evnovo.kvs.ds.bucket;

/**
 * File-name suffix of a bucket: the b_, e_, p_ and L_ files of bucket id n end in
 * n as lower-case hex of at least 4 digits (id 0 = "0000", as FileHeader's b_0000).
 */
public final class BucketNames {

	public static String format(long id) {
		return String.format("%04x", id);
	}
}
