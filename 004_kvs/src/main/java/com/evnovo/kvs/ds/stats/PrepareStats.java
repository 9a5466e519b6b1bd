/*
 * Process-wide static counters for prepare, insert and commit phases, all starting at zero and
 * filled by other code; printStats writes each to standard output under a short label.
 */
package com.evnovo.kvs.ds.stats;

public class PrepareStats {

	public static long prepare1Time = 0;
	public static long prepare2Time = 0;
	public static long prepare3Time = 0;

	public static long insertTime = 0;
	public static long commitTime = 0;

	/**
	 * These two are tallies of events rather than durations, printed with a _ct suffix.
	 */
	public static long eInsertCount = 0;
	public static long eUpdateCount = 0;

	public static long eInsertTime = 0;
	public static long kInsertTime = 0;
	public static long aInsertTime = 0;

	public static long kInsertValueTime = 0;
	/**
	 * A tally rather than a duration, printed as t_k_insert_value_cnt alongside kInsertValueTime.
	 */
	public static long kInsertValueCount = 0;

	public static void printStats() {

		System.out.println("t_prepare_1: " + prepare1Time);
		System.out.println("t_prepare_2: " + prepare2Time);
		System.out.println("t_prepare_3: " + prepare3Time);

		System.out.println("t_insert: " + insertTime);
		System.out.println("t_commit: " + commitTime);

		System.out.println("t_e_insert_ct: " + eInsertCount);
		System.out.println("t_e_update_ct: " + eUpdateCount);

		System.out.println("t_e_insert: " + eInsertTime);
		System.out.println("t_k_insert: " + kInsertTime);
		System.out.println("t_a_insert: " + aInsertTime);

		System.out.println("t_k_insert_value: " + kInsertValueTime);
		System.out.println("t_k_insert_value_cnt: " + kInsertValueCount);

	}

}
