/*
 * Holds per-store bucket bookkeeping: index maps a bucket id to the size Bucket settles on when
 * opened, and cache maps ids to Bucket objects.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.datastore.Datastore2;

import java.util.HashMap;
import java.util.Map;

public final class BucketIndex {
    public HashMap<Long, Long> index;
    Datastore2 store;
    private Map<Long, Bucket> cache;

    public BucketIndex(Datastore2 store) {
        this.store = store;

        cache = new HashMap<Long, Bucket>();
    }
}
