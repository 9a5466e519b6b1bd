/*
 * Constants for memory mode values and the base names of the store's data files, grouped by the b,
 * p and e prefixes.
 */
package com.evnovo.kvs.store;

public interface MModeType {
		
	public static final int MMODE_FILE=1;
	public static final int MMODE_MAP=2;

	
	public static final String FILE_b_0000="b_0000";
	public static final String FILE_b_0001="b_0001";	
	public static final String FILE_b_0002="b_0002";

	
	public static final String FILE_p_0000="p_0000";
	public static final String FILE_p_0001="p_0001";
	
	public static final String FILE_e_0000="e_0000";
	public static final String FILE_e_0001="e_0001";
	
}
