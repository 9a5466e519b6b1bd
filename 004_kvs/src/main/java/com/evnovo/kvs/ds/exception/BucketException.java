/*
 * Passes its cause to DatastoreException as a separately catchable subtype.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.store.DatastoreException;

public class BucketException extends DatastoreException {

	public BucketException(Throwable cause) {
		super(cause);
	}
}
