/*
 * Writes commits to the log file and indexes them in a shared LogIndex. Each commit entry point
 * builds a SegmentWriter, except commitBatch, which hands off to DirectCommitWriter. applyChanges
 * appends the writer's bytes to logFile and records block offsets and root pointers in the
 * LogIndex. The AllocationCache is flushed as the last step of every commit. Except commit, each
 * entry point draws a fresh id from the datastore's sequence and refuses one equal to the previous
 * commit's.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.cache.StoreRegistry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.record.ExtendedRecord;

import java.util.Map;

public class CommitCoordinator {
	
	public RvLogFile logFile;
	public LogIndex store;
	public Datastore2 database;
	AllocationCache tracker;
	
	private DirectCommitWriter writer;
	private BufferedCommitWriter bufferedWriter;
	
	private static final boolean enabled = true;
	/**
	 * Starts at -1, so the first id drawn passes the duplicate check unless the sequence itself
	 * returns -1.
	 */
	long lastCommitTs = -1;
	
	static long counter = 0;

	public CommitCoordinator(
		Datastore2 database, LogIndex store, RvLogFile logFile
	) {

		this.database = database;
		this.store = store;
		this.logFile = logFile;

		tracker = new AllocationCache(database);

		writer = new DirectCommitWriter(this);
		bufferedWriter = new BufferedCommitWriter(this);
	}
	
	public void commit(StoreRegistry bucketMap) {
		// The planner builds the segments itself; unlike the other entry points, no id is drawn
		// here and lastCommitTs is neither checked nor updated.
		CommitPlanner tx = new CommitPlanner();
		SegmentWriter tree = tx.prepare(this, bucketMap);
		applyChanges(tree);
		tracker.flush();
	}
	
	public void commitList(IndexSet list) {
		long ts = database.idSequence.nextId();
		// Guards against the sequence handing out the same id twice in a row; lastCommitTs changes
		// only after the check passes, so a rejected commit leaves it as it was.
		if(ts == lastCommitTs)
			throw new RuntimeException("(commit_ts == prev_ts)");
		lastCommitTs = ts;
		
		SegmentWriter segments = bufferedWriter.buildCommitIndex(list, ts);
		applyChanges(segments);
		tracker.flush();
	}
	
	public void commitHeader(Level node) {
		long ts = database.idSequence.nextId();
		if(ts == lastCommitTs)
			throw new RuntimeException("(commit_ts == prev_ts)");
		lastCommitTs = ts;
				
		SegmentWriter segments = bufferedWriter.buildCommitTree(node, ts);
		applyChanges(segments);
		tracker.flush();
	}
	
	public void commitBatch(PageMap batch) {
		long ts = database.idSequence.nextId();
		if(ts == lastCommitTs)
			throw new RuntimeException("(commit_ts == prev_ts)");
		lastCommitTs = ts;
		// The batch path bypasses applyChanges: the writer gets the batch and the id directly, and
		// only the tracker flush follows here.
		writer.writeCommitBucket(batch, ts);
		tracker.flush();
	}
	
	/**
	 * The segment bytes go to the log first; afterwards the block offsets and each root pointer
	 * are recorded in the LogIndex, and putAll replaces any earlier entry for the same block key.
	 */
	private void applyChanges(SegmentWriter segments) {
		logFile.appendBytes(segments.toBytes());
		store.pages.putAll(segments.offsets);
		for (Map.Entry<ByteLongIntKey, ExtendedRecord> entry : segments.rootPointers.entrySet()) {
			putEntry(entry.getKey(), entry.getValue());
		}
		logFile.close();
	}
	
	public void putEntry(ByteLongIntKey key, ExtendedRecord value) {
		store.put2(key, value);
	}
	
	public RecordVersions getBlock(LongPairKey key) {
		return store.pages.get(key);
	}
	
	/**
	 * Builds the key from the two halves and looks it up the same way as getBlock, giving null
	 * when no block is recorded for it.
	 */
	public RecordVersions getBlockAt(long lo, long hi) {
		return findBlock(new LongPairKey(lo, hi));
	}
	
	private RecordVersions findBlock(LongPairKey key) {
		return store.pages.get(key);
	}
	
	public ExtendedRecord getEntry(ByteLongIntKey key) {
		return store.get2(key);
	}

}
