/*
 * A DatastoreException subtype built from either a message or a cause.
 */
package com.evnovo.kvs.store;

public class EntityNotFoundException extends DatastoreException {

	public EntityNotFoundException(String message) {
		super(message);
	}

	public EntityNotFoundException(Throwable cause) {
		super(cause);
	}
}
