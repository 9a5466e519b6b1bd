/*
 * Holds the snapshot id, column metadata and settings of one catalogued index, in public fields
 * that any caller can change.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSettings;

public class IndexEntry {
	public IndexEntry(long snapshotId, IndexColumn column,
			IndexSettings confg) {
		super();
		this.snapshotId = snapshotId;
		this.metaData = column;
		this.descriptor = confg;
	}

	public long snapshotId;
	public IndexColumn metaData;
	public IndexSettings descriptor;

}
