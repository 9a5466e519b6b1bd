/*
 * Read-only index that opens cursors on demand through IndexAccess instead of holding an
 * IndexController. The stored type byte becomes the first part of each cursor's tree key.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index2.KeyIndex;

public final class SimpleIndex extends ReadableIndex {

  

    private byte type = -1;

    public static int counter = 0;

    public boolean dirty = false;

    public IndexAccess access;

    public SimpleIndex(Datastore2 ds, BucketContext txn, KeyIndex idx_set, byte type) throws DataStoreException {

        super(ds, txn, idx_set);
        this.type = type;

        access = new IndexAccess(this);

        // Checked after IndexAccess is built, whose constructor only stores this index.
        if (idx_set.count() == 0) { throw new RuntimeException("(index_set.get_indexes_length() == 0)"); }

    }

    public byte getType() {

        return type;
    }

}
