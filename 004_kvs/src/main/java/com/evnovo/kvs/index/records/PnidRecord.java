/*
 * Converts one property-name row (pnid, names string, R1 reference) to a DSROOT25 entity keyed by
 * the pnid widened to a Long, and back. NameTreeView reads these rows to build a NameList.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.store.Entity;

public class PnidRecord {
    public short pnid;
    public String names;
    public long ref1 = 0;

    public PnidRecord(short pnid, String names) {
        this.pnid = pnid;
        this.names = names;
    }


    /**
     * PNID must be stored as a Short and R1 as a Long; ref1 on the returned record stays 0.
     */
    public static PnidRecord fromEntity(Entity entity) {
        short pnid = (Short)entity.get_property(Columns.pnidKey);
        String names= (String)entity.get_property(Columns.namesKey);
        long ref1 = (Long)entity.get_property(Columns.reserved1Key);
        return new PnidRecord(pnid, names);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", new Long(pnid));
        entity.set_property(Columns.pnidKey, pnid);
        entity.set_property(Columns.namesKey, names);
        entity.set_property(Columns.reserved1Key, ref1);
        return entity;
    }
}
