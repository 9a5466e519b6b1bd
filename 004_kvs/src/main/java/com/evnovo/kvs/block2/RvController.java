/*
 * Owns the primary log and drives its lifecycle. Construction runs recovery, hands the recovered
 * offsets to the datastore's bucket index and seeds the commit and flush ids from the id sequence.
 * Each append writes to the log and then advances lastCommitTs. appendHeader, appendList and
 * appendBatch may also ask the key allocator for a flush once the log outgrows the configured
 * size. flushLogs drains the log through RootFlusher and moves the log start up to the last commit
 * id, and reads go straight to the log.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.cache.StoreRegistry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.RvLogException;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.cursor.IndexManager;
import com.evnovo.kvs.store.Transaction;

import java.io.IOException;

public class RvController {
	public static final int TYPE_A = 1;
	public static final int TYPE_B = 2;

	public static final String LOG_A_NAME = "loga";
	public static final String LOG_B_NAME = "logb";

	/**
	 * 1024 × 1024 × 64 × 2 = 134,217,728 bytes, i.e. 128 MiB.
	 */
	public static final int MAX_LOG_SIZE = 1024 * 1024 * 64 * 2;

	public static boolean autoFlush = true;

	
	
	private Datastore2 controller;
	private KvStore primaryLog;
	public long lastCommitTs = -1;
	public long lastFlushTs = -1;
	private boolean flushing = false;
	private RootFlusher flusher;
	
	public RvController(Datastore2 controller) {
		this.controller = controller;
		primaryLog = new KvStore(controller, LOG_A_NAME);
		primaryLog.setReplicationLog(Datastore2.replicationLog);
		// Recovery must finish before an id is drawn. The log start then becomes the smaller of
		// that id and the lowest offset recovery saw: an id of 500 with minOffset 420 gives start
		// 420 and end 500.
		LogRecovery recover = new LogRecovery(primaryLog.reader);
		recover.recover();
		controller.bucketIndex.offsets  = recover.offsets;
		long lts = controller.idSequence.nextId();
		lastCommitTs = lts;
		lastFlushTs = lts;
		primaryLog.start = Math.min(lts, recover.minOffset);
		primaryLog.end = lts;
		flusher = new RootFlusher(controller, get_primary_log());
	}
	
	private KvStore get_primary_log() {
		return primaryLog;
	}

	private KvStore get_secondary_log() {
		return null;
	}
	
	/**
	 * Runs a full flushAll before printing the page count; unlike flushLogs it neither moves the
	 * log start nor clears the flushing flag.
	 */
	public void printStatus() {
		flusher.flushAll();
		System.out.println("ds_controller.rv_log_check.rv_cache.cache.size(): " + 
				primaryLog.reader.store.pages.size());
	}
	
	/**
	 * Only after flushAll succeeds do the start, lastFlushTs and the flushing flag change.
	 * Clearing flushing re-arms should_autoflush, while a failure leaves it set.
	 */
	public void flushLogs() {
		String log = "flush_logs";
		System.out.println(log);
		try {
			flusher.flushAll();
			get_primary_log().start = lastCommitTs;
			lastFlushTs = lastCommitTs;
			flushing = false;
		} catch (Exception ex) {
			throw new RvLogException(ex);
		}
	}
	
	private void applyTransaction(Transaction t_res) throws IOException {
	}

	/**
	 * lastCommitTs takes a fresh sequence id after the append; this path never checks for
	 * autoflush.
	 */
	public void appendRequest(StoreRegistry bucketMap) {
		get_primary_log().appendRequest(bucketMap);
		lastCommitTs = controller.idSequence.nextId();
	}
	
	public void appendHeader(Level node) {
		get_primary_log().appendHeader(node);
		lastCommitTs = controller.idSequence.nextId();
		if(should_autoflush())
			controller.keyAllocator.requestFlush();
	}
	
	public void appendList(IndexSet list) {
		get_primary_log().appendList(list);
		lastCommitTs = controller.idSequence.nextId();
		if(should_autoflush())
			controller.keyAllocator.requestFlush();
	}
	
	public void appendBatch(PageMap bucketMap) {
		get_primary_log().appendBatch(bucketMap);
		lastCommitTs = controller.idSequence.nextId();
		// should_autoflush fires only while the log length exceeds getLogSize, so the check that
		// follows throws unless requestFlush has already shrunk the log below that size before
		// returning.
		if(should_autoflush()) {
			controller.keyAllocator.requestFlush();
			long rlog_pointer_a = get_primary_log().reader.logFile.getLength();
			if(rlog_pointer_a > controller.getLogSize())
				throw new RvLogException("wrong rlog_pointer_a: " + rlog_pointer_a);			
			System.out.println("after flush+++++++++++++++");
		}
	}

	// triggers at most one flush until flushLogs() resets the flag
	private boolean should_autoflush() {
		if(!controller.instanceConfig.get_autoflush())
			return false;
		else if(get_primary_log().reader.logFile.getLength() > controller.getLogSize() && !flushing) {
			flushing = true;
			return true;
		}
		return false;
	}
	
	public Long getEntry(ByteLongIntKey entptr) {
		return get_primary_log().find(entptr);
	}

	public Long getEntryAt(ByteLongIntKey entptr, long ts) {
		return get_primary_log().findFrom(entptr, ts);
	}
	
	public byte[] readBytes(long lsn, long offset, long size) {
		return get_primary_log().readSpan(lsn, offset, size);
	}

	public byte[] readBytesAlt(long lsn, long offset, long size) {
		return this.get_primary_log().readBlock(lsn, offset, size);
	}

	public KeyValue addIndex(IndexManager im, IdxConfig cfg) throws KvException {
		im.create(cfg);
		return im.loadIndex(cfg.index_name);
	}

	/**
	 * Returns create's result without loading the index, unlike addIndex.
	 */
	public boolean hasIndex(IndexManager im, IdxConfig cfg) throws KvException {
		return im.create(cfg);
	}

	public KeyValue getKeyValue(IndexManager indexManager, String name) {
		return indexManager.loadIndex(name);
	}

	/**
	 * Only syncs the primary log; no roots or blocks are flushed here.
	 */
	public void release() {
		KvStore log = primaryLog;
		if(log != null)
			log.sync();
	}

	
}
