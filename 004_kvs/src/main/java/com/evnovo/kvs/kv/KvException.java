/*
 * A DatastoreException subtype built from either a message or a cause.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.store.DatastoreException;

public class KvException extends DatastoreException {

	public KvException(String message) {
		super(message);
	}

	public KvException(Throwable cause) {
		super(cause);
	}
}
