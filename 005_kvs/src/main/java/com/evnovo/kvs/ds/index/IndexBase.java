/*
 * Holds what every index shares: the store, the bucket context, the key set, and an EntityLocator
 * built on that context for reading and writing entities. getColumn and indexOf delegate to the
 * key set.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index2.KeyIndex;

import java.io.IOException;

public abstract class IndexBase {

    private Datastore2 store;

    private BucketContext context;

    public KeyIndex indexSet;

    public EntityLocator writer;

    public IndexBase(Datastore2 ds, BucketContext txn, KeyIndex idx_set) {
        this.store = ds;
        this.context = txn;
        this.indexSet = idx_set;
        // The locator shares this index's context, so entity reads and writes go through the same
        // bucket.
        this.writer = new EntityLocator(txn);
    }

    public BucketContext getContext() {
        return context;
    }

    public Datastore2 getStore() {
        return store;
    }

    public int indexOf(String col_name) throws IOException {

        return indexSet.indexOf(col_name);
    }

    public PropertyDef getColumn(int index) {

        return indexSet.entryAt(index);

    }

}
