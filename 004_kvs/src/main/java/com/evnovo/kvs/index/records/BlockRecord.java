/*
 * Maps a block description (id, name, type, reference) to and from a DSROOT25 entity, with the
 * entity keyed by the boxed block id and blockRef stored under the shared R1 column.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.store.Entity;

public class BlockRecord {
    public long blockId;
    public String blockName;
    public byte blockType = (byte)0;

    private long blockRef;

    public BlockRecord(long blockId, String blockName, byte blockType, long blockRef) {
        this.blockId = blockId;
        this.blockName = blockName;
        this.blockType = blockType;
        this.blockRef = blockRef;
    }



    /**
     * Each cast needs the exact boxed type: a Long for BID and R1, a String for BN and a Byte for
     * BT. A missing numeric property fails on unboxing with a NullPointerException.
     */
    public static BlockRecord fromEntity(Entity entity) {

        long blockId = (Long)entity.get_property(Columns.blockIdKey);
        String blockName = (String)entity.get_property(Columns.blockNameKey);
        byte blockType = (Byte)entity.get_property(Columns.blockTypeKey);
        long blockRef = (Long)entity.get_property(Columns.reserved1Key);

        return new BlockRecord(blockId, blockName, blockType, blockRef);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", Long.valueOf(blockId));
        entity.set_property(Columns.blockIdKey, blockId);
        entity.set_property(Columns.blockNameKey, blockName);
        entity.set_property(Columns.blockTypeKey, blockType);
        entity.set_property(Columns.reserved1Key, blockRef);
        return entity;
    }
}
