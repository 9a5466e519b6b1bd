/*
 * Holds build-wide switches and limits as static constants; every boolean except FLAG_B is final,
 * so branches on them are fixed when compiled, while FLAG_B can be changed at run time.
 */
package com.evnovo.kvs.datastore;

public class DebugFlags {
	public static final boolean FLAG_A = false;

	public static boolean FLAG_B = false; 

	public static final boolean FLAG_C = false;

	/**
	 * 1024 * 1024 * 64 is 67,108,864 bytes, 64 MiB.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024 * 64;
	

	/**
	 * 1024 * 256000 is 262,144,000 bytes.
	 */
	private static final int MAX_FILE_SIZE = 1024 * 256000;

	public static final boolean FLAG_D = false;
	public static final boolean FLAG_E = true;

	public static final boolean FLAG_F = true;
	public static final boolean FLAG_G = true;

	/**
	 * 1000 * 30 is 30,000 ms, thirty seconds.
	 */
	public static final int TIMEOUT_MS = 1000 * 30;

	/**
	 * 1073741824 is 2^30 bytes, one GiB.
	 */
	public static final int CACHE_LIMIT = 1073741824;

	public static final boolean FLAG_J = true;

	public static final boolean FLAG_K = false;
	public static final boolean FLAG_L = false;
	public static final boolean FLAG_M = true;

	public static final boolean FLAG_N = false;
	public static final boolean FLAG_O = false;
	public static final boolean FLAG_P = false;

	public static final boolean FLAG_Q = false;
	public static final boolean FLAG_R = false;

	public static final boolean FLAG_S = true;

	public static final int RETRY_COUNT = 50;

	public static final boolean FLAG_U = false;

	public static final boolean FLAG_V = true;

	public static final boolean FLAG_W = false;

	public static final boolean FLAG_X = false;
	
	private static final boolean FLAG_PRIVATE = false;

}
