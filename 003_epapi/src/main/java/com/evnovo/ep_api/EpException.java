/*
 * Checked exception for the endpoint API; each constructor passes its arguments unchanged to the
 * matching Exception constructor.
 */
package com.evnovo.ep_api;

public class EpException extends Exception {

	public EpException() {
		super();
	}

	public EpException(String message, Throwable cause, boolean enableSuppression, 
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public EpException(String message, Throwable cause) {
		super(message, cause);
	}

	public EpException(String message) {
		super(message); }

	public EpException(Throwable cause) {
		super(cause); }

}
