/*
 * Datastore exception subtype that adds no state, so it is caught wherever a DatastoreException
 * is.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.store.DatastoreException;

public class RvLogException extends DatastoreException {

	public RvLogException(String message) {
		super(message);
	}

	public RvLogException(String message, Throwable cause) {
		super(message, cause);
	}

	public RvLogException(Throwable cause) {
		super(cause);
	}

	public RvLogException(ErrorCode ecode) {
		super(ecode);
	}

	public RvLogException(Throwable cause, ErrorCode ecode) {
		super(cause, ecode);
	}
}
