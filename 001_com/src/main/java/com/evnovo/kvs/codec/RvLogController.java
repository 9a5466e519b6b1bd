/*
 * Fronts the datastore's log. Every write, index record, entry and commit is appended
 * synchronously through one RvLogManager opened on NAME_A, and commitPointer is then set to the
 * page allocator's current position. Construction replays the existing log, hands the recovered
 * key offsets to the bucket index, and sets the pointers from the allocator position. Appends that
 * push the log past the store's size limit ask the monitor for a single flush, and flushLogs
 * drains cached changes through RvLogFlusher before moving the flush pointer up to the commit
 * pointer.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.ds.RvLogException;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index2.IndexRecord;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.access.KvIndexAccess;
import com.evnovo.kvs.record.CommitRecord;
import com.evnovo.kvs.record.WriteRecord;
import com.evnovo.kvs.store.Transaction;

import java.io.IOException;

public class RvLogController {
	
	public static final int LOG_A = 1;
	public static final int LOG_B = 2;
	
	public static final String NAME_A = "loga";
	public static final String NAME_B = "logb";
	
	public static final int MAX_LOG_SIZE = 128 * 1024 * 1024;

	
	public static boolean enabled = true;

	private Datastore2 store;
	private RvLogManager manager;
	
	public long commitPointer = -1;
	public long flushPointer = -1;
	
	private boolean flushPending = false;
	
	public RvLogController(Datastore2 store) {
		
		this.store = store;

		this.manager = new RvLogManager(store, NAME_A);
		this.manager.setReplicationLog(Datastore2.replicationLog);
		
		LogReplayer replayer = new LogReplayer(manager.cache);
		// Recovery must finish before keyOffsets and minPos are read below, because both come from
		// the replayed contents.
		replayer.recover();
		
		this.store.bucketIndex.keyOffsets = replayer.keyOffsets;
		
		long wPos = this.store.pageAllocator.currentPosition();
		
		this.commitPointer = wPos;
		this.flushPointer = wPos;

		
		// Example: with the allocator at 5000 and the earliest replayed position at 3000, the
		// manager's commit pointer becomes 3000.
		manager.commitPointer = Math.min(wPos, replayer.minPos);
		manager.flushPointer = wPos;

	}

	
	private RvLogManager getManager() {
		return manager;
	}
	
	private RvLogManager getNullManager() {
		return null;
	}
	
	
	
	/**
	 * Runs a full flush, then prints how many blocks are still held in the pending-writes map.
	 */
	public void checkCache() {
		new RvLogFlusher(store, getManager()).flush();
		
		System.out.println("ds_controller.rv_log_check.rv_cache.cache.size(): " + manager.cache.cache.blocks.size());
	}
	
	public void flushLogs() {
		
		 System.out.println("flush_logs");


		try {

			new RvLogFlusher(store, getManager()).flush();
			
			// Both pointers take the commit pointer recorded by the most recent log call, and
			// clearing flushPending lets the next oversize append request a flush again.
			getManager().commitPointer = commitPointer;
			flushPointer = commitPointer;

			
			flushPending = false;
			
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown unchecked as RvLogException.
			throw new RvLogException(e);
		}
		
	}

	
	private void rollbackTransaction(Transaction transaction) throws IOException {
	}
	
	
	
	public void logWrite(WriteRecord wr) {
		getManager().writeSync(wr);
		// Unlike the other log calls, a plain write never triggers the automatic flush check.
		commitPointer = store.pageAllocator.currentPosition();
	}

	
	public void logRecord(IndexRecord ir) {
		getManager().writeRecordSync(ir);
		commitPointer = store.pageAllocator.currentPosition();
		
		if (shouldAutoFlush()) {
			store.monitor.requestFlush();
		}
		
	}
	
	
	public void logEntry(IndexController ir) {
		getManager().writeEntrySync(ir);
		commitPointer = store.pageAllocator.currentPosition();
		
		if (shouldAutoFlush()) {
			store.monitor.requestFlush();
		}

	}
	
	
	public void logCommit(CommitRecord cr) {
		getManager().commitSync(cr);
		commitPointer = store.pageAllocator.currentPosition();
		
		
		if (shouldAutoFlush()) {
			store.monitor.requestFlush();
			
			long rlogPointerA = manager.cache.index.size();
			
			if (rlogPointerA > store.getLogSizeBytes()) {
				throw new RvLogException("wrong rlog_pointer_a: " + rlogPointerA);
			}
			
			System.out.println("after flush+++++++++++++++");

		}
		
	}
	

	// true once per pending flush, when autoflush is on and the log has outgrown its limit
	private boolean shouldAutoFlush() {
		
		if (store.instanceConfig.get_autoflush() == false) {
			return false;
		}
		
		long rlogPointerA = manager.cache.index.size();
		
		// Example: with a 1000-byte limit and a 1200-byte log, the first call returns true and
		// later calls return false until flushLogs resets flushPending.
		if (rlogPointerA > store.getLogSizeBytes() && flushPending == false) {
			flushPending = true;
			return true;
		}

		return false;
	}
	

	public Long getLong(MetaRecord metaData) {

		return getManager().getLong(metaData);

	}
	
	
	public Long putLong(MetaRecord metaData, long value) {
		
		return getManager().putLong(metaData, value);
	}

	

	public byte[] readBytes(long wPos, long position, long size) {
		
		return getManager().readRange(wPos, position, size);

	}
	
	
	/**
	 * Same arguments as readBytes, but delegates to the manager's synced range read.
	 */
	public byte[] readBytesRange(long wPos, long position, long size) {
		
		return getManager().readRangeSynced(wPos, position, size);
	}
	
	
	public KeyValue getIndex(KvIndexAccess kvIndexAccess, IdxConfig config) throws KvException {
		
		kvIndexAccess.loadIndex(config);

		KeyValue key_value = kvIndexAccess.getIndex(config.index_name);

		return key_value;

	}

	
	public boolean hasIndex(KvIndexAccess kvIndexAccess, IdxConfig config) throws KvException {

		// Returns loadIndex's result; loading the index is a side effect of the check.
		boolean has_index = kvIndexAccess.loadIndex(config);

		 return has_index;

	}
	
	
	public KeyValue getIndexByName(KvIndexAccess kvIndexAccess, String index_name) {

		// Does not call loadIndex first, unlike getIndex.
		KeyValue key_value = kvIndexAccess.getIndex(index_name);

		return key_value;

	}

	public void closeLog() {
		// Syncs the manager's file only when a manager exists.
		if (this.manager != null) {			
			this.manager.syncFile();
		}
	}
	
}
