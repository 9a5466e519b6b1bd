/*
 * A DatastoreException subtype built only from an ErrorCode given to super.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.store.DatastoreException;

public class CommitException extends DatastoreException {

	public CommitException(ErrorCode ecode) {
		super(ecode);
	}
}
