/*
 * Groups an entity codec, a pointer table and a bucket table, and forwards offset lookups to the
 * pointer table. fetchBucket maps an offset through the pointer table, then reads the record from
 * the codec. closeAll syncs the codec, then flushes the pointer and bucket tables.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.ds.stats.ReadStats;
import com.evnovo.kvs.storage.DataFile;

public class PageAccessor {
	public EntityCodec datastore;
	public PointerTable pointerTable;
	public Bucket bucketTable;

	public PageAccessor(EntityCodec entityCodec, PointerTable pointerTable, Bucket bucketTable) {
		this.datastore = entityCodec;
		this.pointerTable = pointerTable;
		this.bucketTable = bucketTable;
	}

	public long getBucketSize() {
		return bucketTable.getId();
	}

	public long pointerFor(final long offset) {
		return pointerTable.allocatePointer(offset);
	}

	public long indexFor(long offset) {
		return pointerTable.getPointer(offset);
	}

	public long rangeCount(long offset, long offset2) {
		return pointerTable.nextPointer(offset, offset2);
	}

	public void closeAll() {
		this.datastore.sync();
		this.pointerTable.close();
		this.bucketTable.flush();
	}

	public Record fetchBucket(final long offset) {
		long t1 = System.nanoTime();
		long bp = pointerFor(offset);
		long t2 = System.nanoTime();
		
		// The elapsed nanoseconds accumulate in the static ReadStats.readPtrTime across all calls
		// and instances.
		ReadStats.readPtrTime = ReadStats.readPtrTime + t2 - t1;
		Record rp = this.datastore.readRecord(bp);
		return rp;
	}

	/**
	 * Ready only when none of the codec's data file, the pointer storage or the bucket store is in
	 * MODE_PLAIN.
	 */
	public boolean isReady() {
		if (this.datastore.dataFile.mode == DataFile.MODE_PLAIN || pointerTable.getStorage().mode == DataFile.MODE_PLAIN || bucketTable.store.mode == DataFile.MODE_PLAIN) {
			return false;
		} else
			return true;
	}

}
