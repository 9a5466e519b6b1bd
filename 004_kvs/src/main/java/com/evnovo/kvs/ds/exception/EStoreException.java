/*
 * A DatastoreException subtype that only wraps a cause given to super.
 */
package com.evnovo.kvs.ds.exception;

import com.evnovo.kvs.store.DatastoreException;

public class EStoreException extends DatastoreException {

	public EStoreException(Throwable cause) {
		super(cause);
	}
}
