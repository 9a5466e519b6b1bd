/*
 * Query failures raised as a DatastoreException, built from a message, from a cause, or from a
 * cause with an ErrorCode.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.store.DatastoreException;

public class QueryException extends DatastoreException {

	public QueryException(String message) {
		super(message);
	}

	public QueryException(Throwable cause) {
		super(cause);
	}

	public QueryException(Throwable cause, ErrorCode ecode) {
		super(cause, ecode);
	}
}
