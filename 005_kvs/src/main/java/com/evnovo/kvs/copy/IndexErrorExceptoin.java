/*
 * Datastore exception for index errors; it passes a message, and optionally a cause, straight to
 * DataStoreException.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.DataStoreException;

public class IndexErrorExceptoin extends DataStoreException {
	public IndexErrorExceptoin(final java.lang.String message) {
		super(message);
	}

	public IndexErrorExceptoin(final java.lang.String message,
			final java.lang.Throwable cause) {
		super(message, cause);
	}
}
