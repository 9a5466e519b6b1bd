/*
 * Context handed to an endpoint at init, exposing an IpBlock and a path string.
 */
package com.evnovo.ep_api;

public interface EpContext {
	IpBlock ip_block();
	public String get_path();
}
