/*
 * Pairs each datastore error with a five-digit code, a message and the exception class that
 * reports it. The thousands part of the code is the module and the low three digits are the
 * number, so module() and number() split it, and toString joins the code and message with a dash.
 * ErrorCodeTable also reaches the three transaction entries by small index.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.query.QueryException;

public enum ErrorCode {
	EC_NEXT_ID(11001, "cannot get next_id", DatastoreException.class),
	EC_NO_SUCH_KIND(14001, "no such kind", DatastoreException.class),
	EC_NO_SUCH_KEY(14002, "no such key", DatastoreException.class),
	EC_BLOCK_EXPIRED(17001, "block expired, root_load_timestamp < block.inc_id", KvsControllerException.class),
	EC_UNKNOWN_BLOCK_TYPE(25001, "unknown block type", DatastoreException.class),
	EC_TXN_SUCSESS(29001, "Sucsess", CommitException.class),
	EC_TXN_FAILED_DATA_CHANGED(29002, "Transaction failed. Data Changed.", CommitException.class),
	EC_TXN_FAILED_LOG_FLUSHED(29003, "Transation failed. Log flushed.",	CommitException.class),
	EC_QUERY_FAILED(35001, "Query Failed.", QueryException.class),
	EC_WRONG_KEY_TYPE(50001, "wrong key type", KvException.class),
	EC_WRONG_VALUE_TYPE(50002, "wrong value type", KvException.class);

	private final int code;
	private final String message;
	/**
	 * Each listed class, including KvException, QueryException and CommitException, must be a
	 * DatastoreException subtype for this bound to compile.
	 */
	private final Class<? extends DatastoreException> type;

	ErrorCode(int code, String message, Class<? extends DatastoreException> type) {
		this.code = code;
		this.message = message;
		this.type = type;
	}

	public int module() {
		// Integer division drops the low three digits, so 29002 gives module 29.
		return code / 1000;
	}

	public int number() {
		// Keeps the low three digits, so 29002 gives number 2.
		return code % 1000;
	}

	public int value() {
		return code;
	}

	public String message() {
		return message;
	}

	public Class<? extends DatastoreException> type() {
		return type;
	}

	@Override
	public String toString() {
		// For example, EC_TXN_FAILED_DATA_CHANGED renders as "29002-Transaction failed. Data
		// Changed.".
		return new StringBuilder().append(code).append("-").append(message()).toString();
	}
}
