/*
 * Implements StorageAccess by forwarding each call to a single RvController built for the
 * datastore, serializing calls on two monitor objects. Flushes, commits and index creation lock
 * writeLock, while lookups and reads lock readLock. Since the two monitors differ, a read can run
 * at the same time as a write.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.cache.StoreRegistry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.cursor.IndexManager;

public class SyncStorage implements StorageAccess {
	
	private Lock readLock = new Lock();
	private Lock writeLock = new Lock();
	
	@Override
	public RvController getController() {
		return controller;
	}

	private RvController controller;
	
	public SyncStorage(Datastore2 database) {
		controller = new RvController(database);
	}
	
	@Override
	public void flush() {
		synchronized (writeLock) {
			controller.printStatus();
		}
	}
	
	@Override
	public void requestFlush() {
		synchronized (writeLock) {
			controller.flushLogs();
		}
	}
	
	@Override
	public void commit(StoreRegistry bucketMap) {
		synchronized (writeLock) {
			controller.appendRequest(bucketMap);
		}
	}
	
	@Override
	public void register(Level node) {
		synchronized (writeLock) {
			controller.appendHeader(node);
		}
	}
	
	@Override
	public void flush(IndexSet list) {
		synchronized (writeLock) {
			controller.appendList(list);
		}
	}
	
	@Override
	public void commitBatch(PageMap bucketMap) {
		synchronized (writeLock) {
			controller.appendBatch(bucketMap);
		}
	}
	
	@Override
	public boolean addIndex(IndexManager im, IdxConfig cfg) {
		synchronized (writeLock) {
			return controller.hasIndex(im, cfg);
		}
	}
	

	@Override
	public KeyValue getKeyValue(IndexManager indexManager, String name) {
		synchronized (readLock) {
			return controller.getKeyValue(indexManager, name);
		}
	}

	@Override
	public Long allocate(ByteLongIntKey entryKey) {
		synchronized (readLock) {
			return controller.getEntry(entryKey);
		}
	}

	@Override
	public Long getEntryAt(ByteLongIntKey entptr, long ts) {
		synchronized (readLock) {
			return controller.getEntryAt(entptr, ts);
		}
	}

	/**
	 * Arguments pass through positionally to the controller's (lsn, offset, size) parameters,
	 * whatever they are named here.
	 */
	@Override
	public byte[] readBytes(long lsn, long min_len, long id) {
		synchronized (readLock) {
			return controller.readBytes(lsn, min_len, id);
		}
	}

	@Override
	public byte[] readBytesAlt(long lsn, long min_size, long id) {
		synchronized (readLock) {
			return controller.readBytesAlt(lsn, min_size, id);
		}
	}
	
	/**
	 * Empty class; its instances serve only as monitors.
	 */
	public static class Lock {
		
	}

}
