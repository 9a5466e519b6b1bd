/*
 * Declares lookup of a block's location by key, and of a version by log offset, size, timestamp
 * and payload.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.record.Payload;

import java.io.IOException;

public interface VersionLookup {

	public RecordVersions lookupLocation(LongPairKey key);
	
	public RecordVersions findVersion(long offset, int size, long ts, Payload node) throws IOException;

}
