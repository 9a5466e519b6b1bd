package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.cache.StoreRegistry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.exception.RvLogException;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.record.ExtendedRecord;
import com.evnovo.kvs.store.ReplicationLog;

import java.io.IOException;

// 001 codec.RvLogManager, joined as the redo log that 004 calls KvStore: one log file,
// commits appended through a CommitCoordinator, block versions read through a VersionReader
public class KvStore {
		
	public Datastore2 store;
		
	public LogConfig reader;
	public CommitCoordinator rvCache;
	private VersionReader cache;
	
	public long start;
	public long end;

	
	public KvStore(Datastore2 store, String fileName) {
		
		this.store = store;
		
		// The log file sits under the store's dataPath and opens in the instance's read/write
		// mode.
		RvLogFile file = new RvLogFile(store, store.dataPath + fileName, store.instanceConfig.get_rw_mode());
		this.reader = new LogConfig(new LogIndex(), file);
		
		this.cache = new VersionReader(reader);
		// The commit coordinator and the version reader share one RvLogFile. Reads, find and flush
		// lock cache; appends lock rvCache.
		this.rvCache = new CommitCoordinator(store, reader.store, file);
		
	}
	
	public void setReplicationLog(ReplicationLog replication_log) {
		this.reader.logFile.replicationLog = replication_log;
	}

	
	// raw bytes of a block body, as stored in the log
	public byte[] read(long wPos, int ofs) {

		synchronized (cache) {

			try {
				return this.cache.readAt(wPos, ofs);
			} catch (IOException e) {
				throw new RvLogException(e);
			}
		}

	}
	

	// called once every block and root in the log is written out: the log starts over
	public void flush() {
		
		synchronized (this.cache) {
			
			this.reader.logFile.resetLog();

		}
	}
	

	
	// newest root position of a tree that is still in the log, or null
	public Long find(ByteLongIntKey metaAccess) {
		synchronized (this.cache) {
			ExtendedRecord rec = this.rvCache.getEntry(metaAccess);
			return rec == null ? null : rec.tail;

		}
	}
	
	
	// root position of a tree as it was at timestamp ts, walking back its chain of root records
	public Long findFrom(ByteLongIntKey metaAccess, long ts) {
		synchronized (this.cache) {
			ExtendedRecord rec = this.rvCache.getEntry(metaAccess);
			try {
				// Walk back while ts is older than this record's low and an older record exists
				// (high != -1). The older record is the SIZE bytes that end at position high.
				while (rec != null && ts < rec.low && rec.high != -1)
					rec = ExtendedRecord.fromBytes(this.cache.readAt(rec.high - ExtendedRecord.SIZE, ExtendedRecord.SIZE));
			} catch (IOException e) {
				throw new RvLogException(e);
			}
			// If ts is older than even the oldest record still in the log, there is no root for
			// it.
			return (rec == null || ts < rec.low) ? null : rec.tail;
		}
	}
	

	
	// the version of block (bucket, block) visible at rov, or null when the log has none
	public byte[] readSpan(long rov, long size, long seq_no) {

		synchronized (this.cache) {
			try {
				return this.cache.readVersion(rov, size, seq_no);
			} catch (IOException e) {
				throw new RvLogException(e);
			}
		}

	}
	
	
	public byte[] readBlock(long rov, long size, long seq_no) {

		synchronized (this.cache) {
			// readSpan takes the same monitor again; Java monitors are reentrant, so this nesting
			// does not block.
			return readSpan(rov, size, seq_no);
		}

	}
	
	
	
	public void appendRequest(StoreRegistry wr) {

		synchronized (rvCache) {
			this.rvCache.commit(wr);
		}

	}
	
	public void appendList(IndexSet ir) {
		
		synchronized (rvCache) {
			this.rvCache.commitList(ir);
		}

	}
	
	public void appendHeader(Level ir) {
		
		synchronized (rvCache) {
			
			this.rvCache.commitHeader(ir);
			
		}

	}

	
	
	public void appendBatch(PageMap cr) {

		synchronized (rvCache) {
			this.rvCache.commitBatch(cr);
		}

	}
	

	
	/**
	 * Takes neither lock.
	 */
	public void sync() {
		this.reader.logFile.flushLog();
	}
	
}
