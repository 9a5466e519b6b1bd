/*
 * Unchecked exception that NodeStore uses to wrap failures on the free-list file.
 */
package com.evnovo.kvs.ds.bucket;

public class FbLookupException extends RuntimeException {

	public FbLookupException(String message) {
		super(message);
	}

	public FbLookupException(String message, Throwable cause) {
		super(message, cause);
	}

	public FbLookupException(Throwable cause) {
		super(cause);
	}
}
