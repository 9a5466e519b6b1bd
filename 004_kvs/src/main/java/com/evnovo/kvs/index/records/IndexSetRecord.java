/*
 * Converts an index-set description to a DSROOT25 entity keyed by the boxed indexSetId, and back.
 * toEntity writes all eight fields under IS_ID, KEY_ID, KIND_ID, IDX_TYPE and R1 to R4. fromEntity
 * reads six of them, so ref1 and ref2 come back as -1.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.store.Entity;

public class IndexSetRecord {
    public long indexSetId = -1;
    public long keyId = -1;
    public long kindId = -1;
    public byte indexType = -1;
    public long ref1 = -1;
    public long ref2 = -1;
    public long ref3 = -1;
    public long ref4 = -1;


    /**
     * Does not set ref1 or ref2; they keep -1 unless assigned directly.
     */
    public IndexSetRecord(long indexSetId, long keyId, long kindId, byte indexType, long ref3, long ref4) {
        this.indexSetId = indexSetId;
        this.keyId = keyId;
        this.kindId = kindId;
        this.indexType = indexType;
        this.ref3 = ref3;
        this.ref4 = ref4;

    }


    public static IndexSetRecord fromEntity(Entity entity) {

        long indexSetId = (Long)entity.get_property(Columns.indexSetIdKey);
        long keyId = (Long)entity.get_property(Columns.keyIdKey);
        long kindId = (Long)entity.get_property(Columns.kindIdKey);
        // IDX_TYPE must be stored as a Byte, while the other numeric fields are Longs.
        byte indexType = (Byte)entity.get_property(Columns.indexTypeKey);
        long ref3 = (Long)entity.get_property(Columns.reserved3Key);
        long ref4 = (Long)entity.get_property(Columns.reserved4Key);
        return new IndexSetRecord(indexSetId, keyId, kindId, indexType, ref3, ref4);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", Long.valueOf(indexSetId));
        entity.set_property(Columns.indexSetIdKey, indexSetId);
        entity.set_property(Columns.keyIdKey, keyId);
        entity.set_property(Columns.kindIdKey, kindId);
        entity.set_property(Columns.indexTypeKey, indexType);
        entity.set_property(Columns.reserved1Key, ref1);
        entity.set_property(Columns.reserved2Key, ref2);
        entity.set_property(Columns.reserved3Key, ref3);
        entity.set_property(Columns.reserved4Key, ref4);
        return entity;
    }
}
