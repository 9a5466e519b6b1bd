package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index2.KeyIndex;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

/**
 * Adds key lookup on top of IndexBase.
 */
public class ReadableIndex extends IndexBase {

    public ReadableIndex(Datastore2 ds, BucketContext txn, KeyIndex idx_set) throws DataStoreException {

        super(ds, txn, idx_set);
    }

    /**
     * Looks the key up in the given index and returns the entity it points to,
     * or null when the key points to no entity.
     * 
     * @param org_key
     * @param index
     * @return
     * @throws DataStoreException
     */
    public final Entity lookup(IdxKey org_key, CursorBase index) throws DataStoreException {
        try {
            Entity e = null;

            // ptr_entity is read after put. Zero or less means no entity is fetched and null is
            // returned.
            index.put(org_key);

            if (org_key.ptr_entity > 0) {
                e = writer.getEntity(org_key.ptr_entity, this.indexSet);
            }

            return e;

        } catch (IOException e) {

            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }



}
