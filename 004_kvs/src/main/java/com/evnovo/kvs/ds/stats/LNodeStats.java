/*
 * Process-wide static counters for lnode and inode insert steps, all starting at zero; other code
 * has to add to them, and printStats writes each under a snake_case label to standard output.
 */
package com.evnovo.kvs.ds.stats;

public class LNodeStats {

	public static long lnodeInsertTime = 0;
	public static long lnodeInsert1Time = 0;
	public static long lnodeInsert2Time = 0;
	public static long lnodeInsert3Time = 0;
	public static long lnodeInsert4Time = 0;

	public static long inodeInsert1Time = 0;
	public static long inodeInsert2Time = 0;
	public static long inodeInsert3Time = 0;
	public static long inodeInsert4Time = 0;

	/**
	 * Labels differ from field names, e.g. lnodeInsertTime prints as t_insert_lnode and
	 * inodeInsert1Time as t_insert_Inode_1, which matters when matching log lines to fields.
	 */
	public static void printStats() {

		System.out.println("t_insert_lnode: " + lnodeInsertTime);

		System.out.println("t_insert_lnode_1: " + lnodeInsert1Time);
		System.out.println("t_insert_lnode_2: " + lnodeInsert2Time);
		System.out.println("t_insert_lnode_3: " + lnodeInsert3Time);
		System.out.println("t_insert_lnode_4: " + lnodeInsert4Time);

		System.out.println("I node");
		System.out.println("t_insert_Inode_1: " + inodeInsert1Time);
		System.out.println("t_insert_Inode_2: " + inodeInsert2Time);
		System.out.println("t_insert_Inode_3: " + inodeInsert3Time);
		System.out.println("t_insert_Inode_4: " + inodeInsert4Time);

	}

}
