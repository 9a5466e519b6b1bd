/*
 * Holds transaction messages in a twenty-slot array filled by a static initializer. Only slots 0
 * to 2 are set, and their text matches the matching ErrorCode entries.
 */
package com.evnovo.kvs.ds.exception;

public class ErrorMessages {
	private static String[] messages;
	private static final int TXN_SUCCESS_INDEX = 0;
	private static final int TXN_DATA_CHANGED_INDEX = 1;
	private static final int TXN_LOG_FLUSHED_INDEX = 2;
	private static final String MSG_SUCCESS = "Sucsess";
	private static final String MSG_DATA_CHANGED = "Transaction failed. Data Changed.";
	private static final String MSG_LOG_FLUSHED = "Transation failed. Log flushed.";
	private static final String MSG_NODE_READ_FAILED = "cannot read node";

	static {
		// Slots 3 to 19 stay null, so messageAt returns null for them, and any index past 19
		// throws.
		messages = new String[20];
		setMessage(TXN_SUCCESS_INDEX, MSG_SUCCESS);
		setMessage(TXN_DATA_CHANGED_INDEX, MSG_DATA_CHANGED);
		setMessage(TXN_LOG_FLUSHED_INDEX, MSG_LOG_FLUSHED);
	}

	@SuppressWarnings("unused")
	private static String messageAt(int index) {
		return messages[index];
	}

	private static void setMessage(int index, String message) {
		messages[index] = message;
	}
}
