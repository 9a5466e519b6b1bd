/*
 * Caches the head offset of each free-table chain, keyed by bucket id and slot number, while a
 * commit is being built. The first getOrCreate for a key reads the head from that bucket's free
 * table; later calls return the same mutable Slot, which callers advance in place. flush writes
 * every cached head back to its free table and empties the cache.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.Datastore2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class CacheIndex {
    Datastore2 store;

    public HashMap<LongIntKey, Slot> cache;

    public CacheIndex(Datastore2 store) {
        this.store = store;
        cache = new HashMap<>();
    }

    public final Slot getOrCreate(long bucketId, int fcount) throws IOException {
        long offset;

        LongIntKey key = new LongIntKey(bucketId, fcount);
        Slot result = cache.get(key);
        if(result == null) {
            offset = store.contextManager.getBucketStore(bucketId).freeTable.headOf(fcount);
            result = new Slot(offset);
            cache.put(key, result);
        }
        return result;
    }

    public final void flush() throws IOException {
        for(Map.Entry<LongIntKey, Slot> entry : cache.entrySet()) {
            LongIntKey key = entry.getKey();
            Slot slot = entry.getValue();
            store.contextManager.getBucketStore(key.getFirst()).freeTable.setHead(key.getSecond().intValue(), slot.offset);
        }
        // After clearing, the next getOrCreate reads back from the free table the head that was
        // just stored.
        cache.clear();
    }

    public final static class Slot {
        public long offset;

        public Slot(long offset) {
            this.offset = offset;
        }
    }
}
