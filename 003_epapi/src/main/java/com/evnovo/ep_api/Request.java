/*
 * Incoming call: the decoded message, its Session and the remote host.
 */
package com.evnovo.ep_api;

public interface Request {

	EpMessage get_message();

	public Session get_session();
	
	public String get_remote_host();
}
