package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.bucket.SyncFreeList;

import java.util.HashMap;
import java.util.Map;

// 005 block2.CacheIndex, on 004's buckets (005 reaches the free list through contextManager,
// 004 through tableStore.getBucketStore(id).freeList): the head of a bucket's free list
// for one node size, held while a commit pushes freed nodes onto it, then written back
public class AllocationCache {
	Datastore2 store;

	public HashMap<LongIntKey, Allocation> cache;

	public AllocationCache(Datastore2 store) {
		this.store = store;
		cache = new HashMap<>();
	}

	public Allocation acquire(long bucketId, int size) {
		LongIntKey key = new LongIntKey(bucketId, size);
		Allocation result = cache.get(key);
		if (result == null) {
			result = new Allocation(freeList(bucketId).head(size));
			cache.put(key, result);
		}
		return result;
	}

	public void flush() {
		for (Map.Entry<LongIntKey, Allocation> entry : cache.entrySet()) {
			LongIntKey key = entry.getKey();
			freeList(key.getFirst()).setHead(key.getSecond(), entry.getValue().value);
		}
		cache.clear();
	}

	private SyncFreeList freeList(long bucketId) {
		return store.tableStore.getBucketStore(bucketId).freeList;
	}

	public static class Allocation {
		public long value;

		public Allocation(long value) {
			this.value = value;
		}
	}
}
