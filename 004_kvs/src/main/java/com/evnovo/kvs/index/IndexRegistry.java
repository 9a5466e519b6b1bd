/*
 * Keeps a map from kind name to IndexHandle over one Datastore2, and builds the control entities
 * that describe keys and tables. Both entity builders take a fresh id from the datastore's shared
 * id sequence and return the entity without storing it, so the caller decides where it is written.
 * Handles enter the map only through register, and getHandle returns null for a kind that was
 * never registered.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.records.Columns;
import com.evnovo.kvs.index.records.KeyRecord;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.KindConfigs;

import java.util.HashMap;

public class IndexRegistry {

    private HashMap<String, IndexHandle> indexHandles;

    private Datastore2 store;



    public IndexRegistry(Datastore2 store) {
        this.store = store;
        indexHandles = new HashMap<String, IndexHandle>();
    }

    public void register(String kind, IndexHandle indexHandle) {
       indexHandles.put(kind, indexHandle);
    }

    /**
     * Puts the key name and a newly drawn id into a KeyRecord. The two-argument constructor leaves
     * the index id at -1. Each call uses up one id from the sequence.
     */
    public Entity createKeyEntity(String kind, String keyName ) {

        // Add a key record
        long id = store.idSequence.nextId();

        KeyRecord keyRecord = new KeyRecord(keyName, id);
        Entity keyEntity = keyRecord.toEntity();
        return keyEntity;

    }


    public IndexHandle getHandle(String kind) {
        return indexHandles.get(kind);
    }


    /**
     * For a kind that is not in the map, builds a fresh handle with createDeclaredIndex but does
     * not put it in the map, so a later lookup for the same kind builds another one.
     */
    private IndexHandle getOrCreate(String kind) {
        IndexHandle handle = indexHandles.get(kind);
        if (handle == null) {
            handle = createDeclaredIndex(kind);
        }
        return handle;
    }


    /**
     * Builds a control row in the layout that NameRecord.fromEntity reads: the table name, a new
     * table id, and -1 for both the index id and the pnr. NameTreeView leaves its root slot unset
     * when pnr is -1.
     */
    public Entity createRootEntity(String tableName) {
        Entity entity = new Entity("DSROOT25", tableName);
        entity.set_property(Columns.nameIdKey, tableName);
        entity.set_property(Columns.tableIdKey, new Long(store.idSequence.nextId()));
        entity.set_property(Columns.indexIdKey, new Long(-1));
        entity.set_property(Columns.pnrKey, new Long(-1));

        return entity;
    }



    /**
     * The declared index has an empty property list and auto set to false.
     */
    private IndexHandle createDeclaredIndex(String kind) {

        KindConfigs.DeclaredIndex index = new KindConfigs.DeclaredIndex();
        index.kind = kind;
        index.properties = new KindConfigs.DeclaredIndexProperty[0];
        index.auto = false;

        IndexHandle indexHandle = new IndexHandle(index);
        return indexHandle;
    }


    public static class IndexHandle {
        /**
         * Starts as true and is set to true again on every getIndex call; nothing in this class
         * clears it.
         */
        public boolean used = true;
        private KindConfigs.DeclaredIndex index;

        public IndexHandle(KindConfigs.DeclaredIndex index) {
            this.index = index;
        }

        public KindConfigs.DeclaredIndex getIndex() {
            used = true;
            return this.index;
        }
    }


}
