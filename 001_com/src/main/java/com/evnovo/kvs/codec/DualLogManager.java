/*
 * Keeps two rotating logs, A and B, each an RvLogManager with its own cache, and routes appends
 * and reads between them. The constructor replays both logs, merges their per-record timestamps
 * into the bucket index and activates the log with the later replay timestamp. Appends go to the
 * active log and refresh lastTs from the page allocator; once the active file passes the size
 * limit, one flush is requested until flushLogsAndSwap runs. Reads try the active log, then the
 * standby log when swapping is on, and throw if data turns up only outside those rules.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.change.ChangeBlock;
import com.evnovo.kvs.change.ChangeEntry;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.RvLogException;
import com.evnovo.kvs.ds.index.IndexRecord;
import com.evnovo.kvs.ds.index2.IndexBlock;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.table.KvTable;
import com.evnovo.kvs.store.Transaction;

public class DualLogManager {

	private Datastore2 datastore;
	private RvLogManager logA;
	private RvLogManager logB;
	
	public long lastTs = -1;
	public long startTs = -1;
	
	/**
	 * Only ever holds LOG_A or LOG_B in this class, so activeLog and standbyLog never fall through
	 * to null.
	 */
	private int active = LOG_A;
	/**
	 * Set by needsFlush when it first requests a flush and cleared by flushLogsAndSwap, so one
	 * oversize period triggers one flush request.
	 */
	private boolean dirty = false;
	
	public static final int LOG_MAX_SIZE = 1024 * 1024 * 64;
	public static boolean autoFlush = true;
	public static final int LOG_A = 1;
	public static final int LOG_B = 2;
	public static final String LOG_A_NAME = "loga";
	public static final String LOG_B_NAME = "logb";

	/**
	 * When false, the guarded reads never consult the standby log, and flushLogsAndSwap flushes
	 * the active log in place.
	 */
	private boolean swap = true;

	
	public DualLogManager(Datastore2 datastore2) {
		this.datastore = datastore2;
		this.logA = new RvLogManager(datastore2, LOG_A_NAME);
		this.logB = new RvLogManager(datastore2, LOG_B_NAME);

		// Create cache
		this.logA.createCache(Datastore2.CACHE_SIZE);
		this.logB.createCache(Datastore2.CACHE_SIZE);

		LogReplayer replayA = new LogReplayer(this.logA.reader);
		replayA.replay();
		LogReplayer replayB = new LogReplayer(this.logB.reader);
		replayB.replay();

		// Insert replay B -> A, keeping the newer timestamp
		replayB.timestamps.forEach((key, value) -> {
			Long el = replayA.timestamps.get(key);
			if (el == null || value > el) {
				replayA.timestamps.put(key, value);
			}
		});

		// Setup index from A
		this.datastore.bucketIndex.entries = replayA.timestamps;

		// Equal replay timestamps are accepted only when both are -1, which selects A; e.g. 7 and
		// 7 throws, while 9 and 7 makes A active.
		long ts_a = replayA.ts;
		long ts_b = replayB.ts;
		if (ts_a > ts_b) {
			this.active = LOG_A;
		} else if (ts_b > ts_a) {
			this.active = LOG_B;
		} else {
			this.active = LOG_A;
			if (ts_a != -1 && ts_b != -1) {
				System.out.println("ra_A.ts: " + ts_a);
				System.out.println("ra_B.ts: " + ts_b);
				throw new RvLogException("wrong ts");
			}
		}

		long start_ts = this.datastore.pageAllocator.currentTs();

		this.lastTs = start_ts;
		this.startTs = start_ts;
		
		// Each log's startTs drops to its replay start when that is earlier, so replayed commits
		// older than now still pass the tsCommit >= startTs gate in the read methods.
		this.logA.startTs = Math.min(start_ts, replayA.startTs);
		this.logA.endTs = start_ts;
		this.logB.startTs = Math.min(start_ts, replayB.startTs);
		this.logB.endTs = start_ts;
	}
	

	
	public void setSwap(boolean swap) {
		System.out.println("start 1 =============== swap: " + swap);

		System.out.println("start 1 =============== active: " + this.active);

		long start_ts = this.datastore.pageAllocator.currentTs();
		this.lastTs = start_ts;
		
		
		
		// Turning swapping off flushes both logs if B holds data, resets the timestamps to now and
		// pins A as the single active log.
		if (swap == false) {
			
			if (!this.logB.reader.file.isEmpty()) {
				swapAndCleanup();
				
				this.startTs = start_ts;
				
				this.logA.startTs = start_ts;
				this.logA.endTs = start_ts;
				
				this.logB.startTs = start_ts;
				this.logA.endTs = start_ts;
				
			}
			this.active = LOG_A;
		}
		this.swap = swap;
		System.out.println("start 2 =============== active: " + this.active);
	}
	

	private RvLogManager activeLog() {
		if (this.active == LOG_A) {
			return this.logA;
		} else if (this.active == LOG_B) {
			return this.logB;
		}
		return null;
	}

	private RvLogManager standbyLog() {
		if (this.active == LOG_A) {
			return this.logB;
		} else if (this.active == LOG_B) {
			return this.logA;
		}
		return null;
	}
	
	/**
	 * Flushes both logs once the active file is longer than threshold; which log is active stays
	 * unchanged.
	 */
	public void checkSize(long threshold) {
		long len = activeLog().reader.file.length();
		if (len > threshold) {
			swapAndCleanup();
		}
	}
	
	/**
	 * The standby log is flushed before the active one; neither the timestamps nor the active flag
	 * change here.
	 */
	public void swapAndCleanup() {
		
		System.out.println("55 len: " +standbyLog().reader.file.length());

		RvLogFlusher flush0 = new RvLogFlusher(datastore, standbyLog());
		flush0.flush();

		RvLogFlusher flush1 = new RvLogFlusher(datastore, activeLog());
		flush1.flush();

		System.out.println("ds_controller.rv_log_check.rv_cache.cache.size(): "  + this.logA.reader.cache.locations.size());
		
	}
	
	
	public void flushLogsAndSwap() {
		System.out.println("flush_logs_and_swap++++++++++");
		
		try {

		// Swap mode, e.g. lastTs 100 with A active: B is flushed, B.startTs and A.endTs become 100
		// and B turns active. A read at tsCommit 90 then skips B and falls through to A.
		if (this.swap) {
		RvLogFlusher flush0 = new RvLogFlusher(datastore, standbyLog());
		flush0.flush();
		// next step after flushing
		this.standbyLog().startTs = this.lastTs;
		this.activeLog().endTs = this.lastTs;
		
		// now swap the flags 
		this.startTs = activeLog().startTs;
		
		if (this.active == LOG_A) {
			this.active = LOG_B;
		} else if (this.active == LOG_B) {
			this.active = LOG_A;
		}
		} else {
		RvLogFlusher flush0 = new RvLogFlusher(datastore, activeLog());
		flush0.flush();
		// next step after flushing
		this.activeLog().startTs = this.lastTs;
		
		this.startTs = this.lastTs;
		
		}
		
		this.dirty = false;
		System.out.println("flush_logs_and_swap =============== active: " + this.active);

		System.out.println("ds_controller.rv_log_check.rv_cache.cache.size(): "  + this.logA.reader.cache.locations.size());

		
		} catch (Exception e) {
			throw new RvLogException(e);
		}		
	}

	
	private void applyTransaction(Transaction transaction) {
	}
	
	public void append(ChangeEntry b) {
		this.activeLog().append(b);
		this.lastTs = datastore.pageAllocator.currentTs();
	}
	
	
	public void append(IndexBlock b) {
		this.activeLog().append(b);
		this.lastTs = datastore.pageAllocator.currentTs();
		if (needsFlush()) {
			this.datastore.monitor.flush();
		}
	}

	public void append(IndexRecord b) {
		this.activeLog().append(b);
		this.lastTs = datastore.pageAllocator.currentTs();
		if (needsFlush()) {
			this.datastore.monitor.flush();
		}
	}

	public void append(ChangeBlock b) {
		this.activeLog().append(b);
		this.lastTs = datastore.pageAllocator.currentTs();
		if (needsFlush()) {
			this.datastore.monitor.flush();
			// If the log is still over the limit after the monitor's flush, an RvLogException is
			// thrown after the block was already appended.
			if (activeLog().reader.file.length() > datastore.logSizeLimit()) {
				throw new RvLogException("xxxxxxxxx");
			}
			System.out.println("after flush+++++++++++++++");
		}
	}

	/**
	 * Returns false when autoflush is off. Otherwise it returns true only for the first call that
	 * sees the active file above logSizeLimit; e.g. two oversize appends in a row give true, then
	 * false until dirty is cleared.
	 */
	private boolean needsFlush() {

		if (!this.datastore.instanceConfig.get_autoflush()) {
			return false;
		}
		if (this.activeLog().reader.file.length() > datastore.logSizeLimit() && !this.dirty) {
			this.dirty = true;
			return true;
		}
		return false;
	}

	public Long lookupTs(MetaRecord position) {

		Long ts;
		ts = this.activeLog().lookupTs(position);
		if (this.swap && ts == null) {
			ts = this.standbyLog().lookupTs(position);
		}
		// A miss counts as an error if lookupTsAny, which checks both logs regardless of swap,
		// still finds a timestamp.
		if (ts == null) {
			if (this.lookupTsAny(position) != null) {
				throw new RvLogException("err 1 root");
			}
		}
		return ts;
	}

	public byte[] readBlock(long tsCommit, long pos, long len) {
		byte[] data = null;
		RvLogManager log = this.activeLog();
		// A commit older than a log's startTs is never served from that log. The unguarded
		// readBlockAny check throws if the block exists anyway, for example in the standby log
		// while swap is off.
		if (tsCommit >= log.startTs) {
		data = log.readBlock(tsCommit, pos, len);
		}

		if (this.swap && data == null) {
			log = this.standbyLog();
			if (tsCommit >= log.startTs) {
			data = log.readBlock(tsCommit, pos, len);
			}
		}
		if (data == null) {
			if (this.readBlockAny(tsCommit, pos, len ) != null) {
			System.out.println("ts_commit: " + tsCommit);
			System.out.println("m.start_ts: " + log.startTs);

				throw new RvLogException("err 1 block");
			}
		}
		return data;
	}

	public byte[] readFreeBlock(long tsCommit, long pos, long len) {
		byte[] data = null;
		RvLogManager log = this.activeLog();
		if (tsCommit >= log.startTs) {
			data = log.readFreeBlock(tsCommit, pos, len);
		}
		// Same startTs gating and consistency check as readBlock, applied to free blocks.
		if (this.swap && data == null) {
			RvLogManager otherLog = this.standbyLog();
			if (tsCommit >= otherLog.startTs) {
			data = otherLog.readFreeBlock(tsCommit, pos, len);
			}
		}

		if (data == null) {
			if (this.readFreeBlockAny(tsCommit, pos, len ) != null) {
				throw new RvLogException("err 1 free block");
			}
		}
		return data;
	}

	/**
	 * Checks both logs regardless of the swap flag, which is what makes it usable as a consistency
	 * probe.
	 */
	public Long lookupTsAny(MetaRecord position) {
		Long ts = this.activeLog().lookupTs(position);
		if (ts == null) {
			ts = this.standbyLog().lookupTs(position);
		}
		return ts;
	}
	
	public byte[] readBlockAny(long start_ts, long tsCommit, long pos) {
		byte[] buf = this.activeLog().readBlock(start_ts, tsCommit, pos);
		if (buf == null) {
			buf = this.standbyLog().readBlock(start_ts, tsCommit, pos);
		}
		return buf;
	}

	public byte[] readFreeBlockAny(long start_ts, long tsCommit, long pos) {
		byte[] buf = this.activeLog().readFreeBlock(start_ts, tsCommit, pos);
		if (buf == null) {
			buf = this.standbyLog().readFreeBlock(start_ts, tsCommit, pos);
		}
		return buf;
	}
	
	public KeyValue getKeyValue(KvTable r, IdxConfig indexConfig)
			throws KvException {
		r.applyConfig(indexConfig);
		String indexName = indexConfig.index_name;
		return getKeyValue(r, indexName);
	}

	public boolean applyConfig(KvTable r, IdxConfig indexConfig)
			throws KvException {
		return r.applyConfig(indexConfig);
	}

	public KeyValue getKeyValue(KvTable r, String index_name) {
		return r.getKeyValue(index_name);
	}

	public void close() {
		if(this.logA != null) {
			this.logA.close();
		}
		
		if(this.logB != null) {
			this.logB.close();
		}
	}


	private Long activeTs(MetaRecord position) {
		return this.activeLog().lookupTs(position);
	}

	private byte[] readActiveBlock(long start_ts, long tsCommit, long pos) {
		return this.activeLog().readBlock(start_ts, tsCommit, pos);
	}
	
}
