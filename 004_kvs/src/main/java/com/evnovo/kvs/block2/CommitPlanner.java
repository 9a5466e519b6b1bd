package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageEntry;
import com.evnovo.kvs.cache.StoreRegistry;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.record.Anchor;
import com.evnovo.kvs.record.Marker;
import com.evnovo.kvs.store.DatastoreException;

// builds the commit of a transaction: every tree it changed, at the transaction's timestamp;
// a page that a later commit changed, or that a flush wrote out since the transaction began, fails it
public class CommitPlanner {

	public SegmentWriter prepare(CommitCoordinator coordinator, StoreRegistry registry) {
		long ts = registry.version;
		long lastFlushTs = coordinator.database.keyAllocator.getController().lastFlushTs;
		for (TreeController tree : registry.stores.values()) {
			long bucketId = tree.getBucket().getId();
			for (PageEntry op : tree.getTracker().entries.values()) {
				RecordVersions loc = coordinator.getBlockAt(bucketId, op.position);
				if (loc != null && ts < loc.lsn)
					throw new DatastoreException(ErrorCode.EC_TXN_FAILED_DATA_CHANGED);
				if (loc == null && ts < lastFlushTs)
					throw new DatastoreException(ErrorCode.EC_TXN_FAILED_LOG_FLUSHED);
			}
		}
		SegmentWriter segment = new SegmentWriter(coordinator.logFile.getLength());
		segment.appendBlock(new Anchor((byte) 80, (byte) 0, ts), ts);
		for (TreeController tree : registry.stores.values())
			new CheckpointWriter(coordinator, tree.getTracker(), ts, segment).flush();
		segment.appendRecord(new Marker((byte) 81, ts), ts);
		return segment;
	}
}
