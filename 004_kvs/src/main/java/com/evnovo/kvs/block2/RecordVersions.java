package com.evnovo.kvs.block2;

// where the newest version of a block stands in the redo log:
// offset of its body (after the 37-byte header), packed size (NodeInfo.pack) and commit timestamp
public class RecordVersions {
	public long offset;
	public int size;
	public long lsn;

	public RecordVersions(long offset, int size, long lsn) {
		this.offset = offset;
		this.size = size;
		this.lsn = lsn;
	}
}
