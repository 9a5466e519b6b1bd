/*
 * Datastore exception whose constructors only forward to DatastoreException.
 * ErrorCode.EC_BLOCK_EXPIRED names it as its reporting type.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.store.DatastoreException;

public class KvsControllerException extends DatastoreException {

	public KvsControllerException(String message) {
		super(message);
	}

	public KvsControllerException(String message, Throwable cause) {
		super(message, cause);
	}

	public KvsControllerException(Throwable cause) {
		super(cause);
	}

	public KvsControllerException(ErrorCode ecode) {
		super(ecode);
	}

	public KvsControllerException(Throwable cause, ErrorCode ecode) {
		super(cause, ecode);
	}
}
