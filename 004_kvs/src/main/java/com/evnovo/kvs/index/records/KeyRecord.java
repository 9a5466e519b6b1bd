/*
 * Converts a key description to a DSROOT25 entity and back. The entity is keyed by the key string
 * itself, with KEY_STR, KEY_ID and INDEX_ID as its properties.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.store.Entity;

public class KeyRecord {

    public long keyId;
    public long indexId = -1L;
    private String keyStr;

    /**
     * Leaves indexId at -1, which is how IndexRegistry.createKeyEntity builds a key that has no
     * index yet.
     */
    public KeyRecord(String keyStr, long keyBlockId) {
        this.keyStr = keyStr;
        this.keyId = keyBlockId;
    }

    public KeyRecord(String keyStr, long keyBlockId, long indexId) {
        this.keyStr = keyStr;
        this.keyId = keyBlockId;
        this.indexId = indexId;
    }

    public static KeyRecord fromEntity(Entity entity) {

        String keyStr  = (String)entity.get_property(Columns.keyStrKey);
        long keyBlockId  = (Long)entity.get_property(Columns.keyIdKey);
        long indexId  = (Long)entity.get_property(Columns.indexIdKey);
        return new KeyRecord(keyStr, keyBlockId, indexId);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", keyStr);
        entity.set_property(Columns.keyStrKey, keyStr);
        entity.set_property(Columns.keyIdKey, keyId);
        entity.set_property(Columns.indexIdKey, indexId);
        return entity;
    }

}
