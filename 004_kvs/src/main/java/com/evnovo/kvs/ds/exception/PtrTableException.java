/*
 * Datastore exception subtype whose constructors pass message, cause and ErrorCode arguments
 * unchanged to DatastoreException.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.store.DatastoreException;

public class PtrTableException extends DatastoreException {

	public PtrTableException(String message) {
		super(message);
	}

	public PtrTableException(String message, Throwable cause) {
		super(message, cause);
	}

	public PtrTableException(Throwable cause) {
		super(cause);
	}

	public PtrTableException(ErrorCode ecode) {
		super(ecode);
	}

	public PtrTableException(Throwable cause, ErrorCode ecode) {
		super(cause, ecode);
	}
}
