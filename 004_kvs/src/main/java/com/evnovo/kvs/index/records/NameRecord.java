/*
 * Converts one table-catalogue row to a DSROOT25 entity and back. The entity is keyed by the name,
 * with NAME_ID, TBL_ID, INDEX_ID and PNR as its properties, which is the layout that NameTable
 * indexes. A pnr of -1 means the table's name tree has no root.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.store.Entity;

public class NameRecord {
    private String nameId;
    public long tableId;
    public long indexId = -1L;
    public long pnr = -1L;

    public NameRecord(String nameId, long tableId, long indexId, long pnr) {
        this.nameId = nameId;
        this.tableId = tableId;
        this.indexId = indexId;
        this.pnr = pnr;
    }


    /**
     * All three numeric properties must be stored as Longs for the casts to succeed.
     */
    public static NameRecord fromEntity(Entity entity) {
        String nameId = (String)entity.get_property(Columns.nameIdKey);
        long tblId = (Long)entity.get_property(Columns.tableIdKey);
        long indexId = (Long)entity.get_property(Columns.indexIdKey);
        long pnr = (Long)entity.get_property(Columns.pnrKey);

        return new NameRecord(nameId, tblId, indexId, pnr);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", nameId);
        entity.set_property(Columns.nameIdKey, nameId);
        entity.set_property(Columns.tableIdKey, tableId);
        entity.set_property(Columns.indexIdKey, indexId);
        entity.set_property(Columns.pnrKey, pnr);
        return entity;
    }

}
