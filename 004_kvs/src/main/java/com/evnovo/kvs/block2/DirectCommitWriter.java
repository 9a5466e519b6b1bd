package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.record.Anchor;
import com.evnovo.kvs.record.Marker;

// commits the changed pages of one tree straight into the log, between a commit start and end record
public class DirectCommitWriter {

	private CommitCoordinator coordinator;

	public DirectCommitWriter(CommitCoordinator coordinator) {
		this.coordinator = coordinator;
	}

	public void writeCommitBucket(PageMap batch, long ts) {
		coordinator.logFile.appendBytes(new Anchor((byte) 80, (byte) 0, ts).toBytes());
		new CheckpointWriter(coordinator, batch, ts).flush();
		coordinator.logFile.appendBytes(new Marker((byte) 81, ts).toBytes());
		coordinator.logFile.close();
	}
}
