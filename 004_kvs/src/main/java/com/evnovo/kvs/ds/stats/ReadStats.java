/*
 * Process-wide static counters for read timings, read counts and peak cache sizes, all starting at
 * zero and filled by other code; printStats writes them to standard output.
 */
package com.evnovo.kvs.ds.stats;

public class ReadStats {

	/**
	 * Starts false; printStats does not consult it and prints every counter regardless.
	 */
	public static boolean enabled = false;

	public static long readKeyTime = 0;

	public static long readEdTime = 0;
	public static long readEdCount = 0;

	public static long pdataTotalCount = 0;
	public static long pdataFlatCount = 0;

	public static long readPtrTime = 0;

	public static long readEdTotalTime = 0;
	public static long readEdTotalCount = 0;

	public static long readPropTime = 0;

	/**
	 * Peak cache sizes held as int, unlike the long timing and count fields; printed as
	 * max_key_cache and max_edata_cache.
	 */
	public static int maxKeyCache = 0;
	public static int maxEdataCache = 0;

	public static void printStats() {

		System.out.println("t_read_key: " + readKeyTime);

		System.out.println("t_read_ed: " + readEdTime);
		System.out.println("cnt_read_ed: " + readEdCount);

		System.out.println("t_read_ed_total: " + readEdTotalTime);
		System.out.println("cnt_read_ed_total: " + readEdTotalCount);

		System.out.println("cnt_read_pdata_flat: " + pdataFlatCount);
		System.out.println("cnt_read_pdata_total: " + pdataTotalCount);

		System.out.println("t_read_ptr: " + readPtrTime);

		System.out.println("t_read_prop: " + readPropTime);

		System.out.println("max_key_cache: " + maxKeyCache);
		System.out.println("max_edata_cache: " + maxEdataCache);

	}

}
