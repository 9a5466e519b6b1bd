/*
 * Session handle exposing an id and an invalidate operation.
 */
package com.evnovo.ep_api;

public interface Session {

    void invalidate();
    String get_id();

}
