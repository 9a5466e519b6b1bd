/*
 * Maps the three transaction outcomes to their ErrorCode entries by index 0 to 2, filling the
 * table once in a static initializer. It also names the module numbers that ErrorCode.module()
 * yields.
 */
package com.evnovo.kvs.ds.exception;

public class ErrorCodeTable {

	/**
	 * A module number is the thousands part of a code, so TXN_MODULE 29 matches codes 29001 to
	 * 29003.
	 */
	public static final int NEXT_ID_MODULE = 11;
	public static final int MODULE_12 = 12;
	public static final int MODULE_13 = 13;
	public static final int MODULE_14 = 14;
	public static final int MODULE_15 = 15;
	public static final int MODULE_16 = 16;
	public static final int MODULE_17 = 17;
	public static final int MODULE_20 = 20;
	public static final int MODULE_25 = 25;
	public static final int TXN_MODULE = 29;
	public static final int MODULE_31 = 31;
	public static final int QUERY_MODULE = 35;
	public static final int KV_MODULE = 50;
	public static final int TXN_SUCCESS_INDEX = 0;
	public static final int TXN_DATA_CHANGED_INDEX = 1;
	public static final int TXN_LOG_FLUSHED_INDEX = 2;
	/**
	 * Sized for exactly the three TXN_*_INDEX slots, so lookup with any index outside 0 to 2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static ErrorCode[] txnErrorCodes;

	static {
		txnErrorCodes = new ErrorCode[3];
		register(TXN_SUCCESS_INDEX, ErrorCode.EC_TXN_SUCSESS);
		register(TXN_DATA_CHANGED_INDEX, ErrorCode.EC_TXN_FAILED_DATA_CHANGED);
		register(TXN_LOG_FLUSHED_INDEX, ErrorCode.EC_TXN_FAILED_LOG_FLUSHED);
	}

	public static ErrorCode lookup(int errorIndex) {
		return txnErrorCodes[errorIndex];
	}

	private static void register(int errorIndex, ErrorCode ecode) {
		txnErrorCodes[errorIndex] = ecode;
	}
}
