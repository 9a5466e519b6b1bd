package com.evnovo.kvs.block2;

import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index2.IndexLevel;
import com.evnovo.kvs.ds.index2.KindLevel;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.record.Anchor;
import com.evnovo.kvs.record.Marker;

// builds one commit in memory (a SegmentWriter) from the changed trees of an index set
// or of a chain of levels; the coordinator appends it to the log in one write
public class BufferedCommitWriter {

	private CommitCoordinator coordinator;

	public BufferedCommitWriter(CommitCoordinator coordinator) {
		this.coordinator = coordinator;
	}

	public SegmentWriter buildCommitIndex(IndexSet list, long ts) {
		SegmentWriter segment = begin(ts);
		appendChanges(list, ts, segment);
		return end(segment, ts);
	}

	// the kind's indexes, then for each ancestor level its write and read indexes
	public SegmentWriter buildCommitTree(Level node, long ts) {
		SegmentWriter segment = begin(ts);
		appendChanges(((KindLevel) node).writer.indexSet, ts, segment);
		for (Level level = node.next; level != null; level = level.next) {
			IndexLevel index = (IndexLevel) level;
			appendChanges(index.writeIndex.indexSet, ts, segment);
			appendChanges(index.readIndex.indexSet, ts, segment);
		}
		return end(segment, ts);
	}

	private SegmentWriter begin(long ts) {
		SegmentWriter segment = new SegmentWriter(coordinator.logFile.getLength());
		segment.appendBlock(new Anchor((byte) 80, (byte) 0, ts), ts);
		return segment;
	}

	private SegmentWriter end(SegmentWriter segment, long ts) {
		segment.appendRecord(new Marker((byte) 81, ts), ts);
		return segment;
	}

	private void appendChanges(IndexSet set, long ts, SegmentWriter segment) {
		for (int i = 0; i < set.indexes.indexes.length; i++) {
			if (set.isIndexedAt(i))
				new CheckpointWriter(coordinator, set.indexes.indexes[i].context.getTracker(), ts, segment).flush();
		}
	}
}
