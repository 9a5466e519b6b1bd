/*
 * Receives file writes at given offsets and file length changes, each keyed by file path.
 */
package com.evnovo.kvs.store;

public interface ReplicationLog {

	void append_write(String path, long offset, byte[] bytes);

		
	void append_set_length(String path, long length);


}
