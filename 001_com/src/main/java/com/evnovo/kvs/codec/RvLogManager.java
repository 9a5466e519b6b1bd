package com.evnovo.kvs.codec;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index2.IndexRecord;
import com.evnovo.kvs.record.CommitRecord;
import com.evnovo.kvs.record.WriteRecord;
import com.evnovo.kvs.store.ReplicationLog;

public class RvLogManager {
		
	public Datastore2 store;
		
	public BlockReader cache;
	public RvCache rvCache;
	private RvLogFile file;
	private PendingWrites rootMap;
	
	public long commitPointer;
	public long flushPointer;

	
	public RvLogManager(Datastore2 store, String fileName) {
		
		this.store = store;
		
		this.rootMap = new PendingWrites();
		this.file = new RvLogFile(store, store.datastorePath + fileName, store.instanceConfig.get_rw_mode());
		
		this.cache = new BlockReader(store, rootMap, file);
		this.rvCache = new RvCache(store, rootMap, file);
		
	}
	
	public void setReplicationLog(ReplicationLog replication_log) {
		this.file.replicationLog = replication_log;
	}

	
	
	public byte[] readBytes(long wPos, int ofs) {

		synchronized (cache) {

			return this.cache.read(wPos, ofs);
		}

	}
	

	public void flushCache() {
		
		synchronized (this.cache) {
			
			this.cache.index.truncateToHeader();

		}
	}
	

	
	public Long getLong(MetaRecord metaAccess) {
		synchronized (this.cache) {
			return this.cache.getLong(metaAccess);

		}
	}
	
	
	public Long putLong(MetaRecord metaAccess, long newVal) {
		synchronized (this.cache) {
			return this.cache.putLong(metaAccess, newVal);
		}
	}
	

	
	public byte[] readRange(long rov, long size, long seq_no) {

		synchronized (this.cache) {
			return this.cache.readRange(rov, size, seq_no);
		}

	}
	
	
	public byte[] readRangeSynced(long rov, long size, long seq_no) {

		synchronized (this.cache) {
			return this.cache.readRange(rov, size, seq_no);
		}

	}
	
	
	
	public void writeSync(WriteRecord wr) {

		synchronized (rvCache) {
			this.rvCache.appendWrite(wr);
		}

	}
	
	public void writeEntrySync(IndexController ir) {
		
		synchronized (rvCache) {
			this.rvCache.appendEntry(ir);
		}

	}
	
	public void writeRecordSync(IndexRecord ir) {
		
		synchronized (rvCache) {
			
			this.rvCache.appendRecord(ir);
			
		}

	}

	
	
	public void commitSync(CommitRecord cr) {

		synchronized (rvCache) {
			this.rvCache.appendCommit(cr);
		}

	}
	

	
	public void syncFile() {
		this.file.sync();
	}
	
}
