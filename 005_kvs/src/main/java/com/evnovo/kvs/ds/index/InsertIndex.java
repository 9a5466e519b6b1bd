/*
 * Inserts a new entity. It puts its primary key into the current cursor, writes the entity with a
 * fresh pointer through EntityLocator, computes its property keys, passes them through updateKeys
 * and commits. The returned EntityMeta holds only those keys, with autoIndex false.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityMeta;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

public final class InsertIndex extends AbstractIndex {


    public InsertIndex(Datastore2 ds, BucketContext txn, String table_name, long table_handle, IndexDefinition idx_set, byte type) throws DataStoreException {

        // A null cache means the controller opens every tree itself.
        super(ds, null, txn, table_name, table_handle, idx_set, type);
    }

    public EntityMeta insert(Entity entity) throws DataStoreException {
        try {

            IdxKey org_key = IdxKeys.fromKey(entity.get_key());


            IndexCursor index = getCurrent();
            index.put((AKey) org_key);


            long e_ptr = writer.addEntity(entity, indexSet);

            if (entity.get_key().get_name_id() == null) { throw new RuntimeException("entity.get_key().get_name_id()"); }


            IdxKey[] idx_keys = this.controller.computeKeys(entity, e_ptr);

            EntityMeta enmu = new EntityMeta();
            enmu.autoIndex = false;
            enmu.propertyIndexes = idx_keys;

            // With autoIndex false, updateKeys skips its removal block, so the unset indexes and
            // properties fields are never read.
            updateKeys(enmu.autoIndex, enmu.indexes, enmu.propertyIndexes, enmu.properties);

            // Every insert commits at once, under the commit controller's lock.
            this.commit();

            return enmu;
 

        } catch (IOException e) {

            throw new DataStoreException(e.getMessage(), e.getCause());
        }

    }


}
