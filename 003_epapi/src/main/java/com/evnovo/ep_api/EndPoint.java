/*
 * Handler contract: init takes an EpContext, call answers one Request through a Response, and
 * destroy ends the handler.
 */
package com.evnovo.ep_api;

public interface EndPoint {
	void init(EpContext ctx);
	void call(Request req, Response res);
	void destroy();
}
