/*
 * Reply side of a call; send delivers one message back.
 */
package com.evnovo.ep_api;

public interface Response {

	void send(EpMessage m);
	
}
