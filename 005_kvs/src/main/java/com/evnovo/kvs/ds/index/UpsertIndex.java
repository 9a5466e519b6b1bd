/*
 * Inserts or updates an entity by primary key. The key is put into the current cursor, and a
 * positive ptr_entity afterwards selects the update path. Update reads the stored entity, computes
 * its old property keys, copies the changed properties onto it, rewrites it linked to the old
 * pointer and computes new keys. Insert writes the entity with a fresh pointer. Both paths return
 * an EntityMeta whose primary key carries the new entity pointer, and neither updates index keys
 * nor commits here.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityMeta;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.trace.ObjectMap;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class UpsertIndex extends AbstractIndex {

    public boolean reverse = false;

    public UpsertIndex(Datastore2 ds, ObjectMap cache, BucketContext txn, String table_name,
            long table_handle, IndexSetData idx_set, byte type) throws DataStoreException {

        super(ds, cache, txn, table_name, table_handle, idx_set, type);

    }

    /**
     * Replaces the table handle with the key set's totalSize, which IndexController uses in its
     * tree keys; an IOException prints its stack trace and yields -1.
     */
    @Override
    public long getHandle() {
        try {
            return indexSet.totalSize();
        } catch (IOException e) {

            e.printStackTrace();
            return -1;
        }
    }

    public EntityMeta upsert(Entity entity_new) throws IOException {

        //
        // get key
        IdxKey org_key = IdxKeys.fromKey(entity_new.get_key());

        //
        // look the key up in the current index

        CursorBase index = getCurrent();
        // The branch below depends on ptr_entity after this put, and 0 or less takes the insert
        // path.
        index.put(org_key);

        boolean update_entity = org_key.ptr_entity > 0;

        if (update_entity) {

            //            
            // get old entity from store
            Entity entity_org = writer.getEntity(org_key.ptr_entity, indexSet);
            
            //
            // get properties for update
            Map<String, PropertyValue> changes = entity_new.get_properties();

            // This map comes from the new entity, not the stored one, and is returned as
            // enmu.properties.
            Map<String, PropertyValue> org_prop_list = entity_new.prop_list;

            //
            // compute keys of the stored entity
            IdxKey[] org_idx_keys = this.controller.computeKeys(entity_org, org_key.ptr_entity);

            Set<Entry<String, PropertyValue>> changesSet = changes.entrySet();

            for (Entry<String, PropertyValue> change : changesSet) {

                PropertyValue present_value = change.getValue();
                // Only properties present in the new entity are overwritten, so stored a=1, b=2
                // with a change of b=5 becomes a=1, b=5.
                entity_org.set_property(change.getKey(), present_value.get_value());

            }

            //
            // write updated entity
            long e_ptr = writer.updateEntity(entity_org, indexSet, org_key.ptr_entity);

            //
            // compute keys for update
            IdxKey[] idx_keys = this.controller.computeKeys(entity_org, e_ptr);

            EntityMeta enmu = new EntityMeta();
            enmu.properties = org_prop_list;
            // autoIndex true lets updateKeys drop an old key when its properties appear in
            // enmu.properties.
            enmu.autoIndex = true;
            enmu.propertyIndexes = idx_keys;
            enmu.indexes = org_idx_keys;
            // The primary key is rebuilt from the merged entity and given the new pointer e_ptr,
            // not the one found by the lookup.
            IdxKey pk = IdxKeys.fromKey(entity_org.get_key());
            pk.ptr_entity = e_ptr;
            enmu.primaryKey = pk;

            return enmu;


        }
        else {

            //
            // write changes to entity block file
            long e_ptr = writer.addEntity(entity_new, indexSet);

            //
            // compute keys for update
            IdxKey[] idx_keys = this.controller.computeKeys(entity_new, e_ptr);

            EntityMeta enmu = new EntityMeta();
            // As in InsertIndex, there are no old keys or properties, so updateKeys would remove
            // nothing.
            enmu.autoIndex = false;
            enmu.propertyIndexes = idx_keys;

            IdxKey pk = IdxKeys.fromKey(entity_new.get_key());
            pk.ptr_entity = e_ptr;
            enmu.primaryKey = pk;

            return enmu;

        }


    }


}
