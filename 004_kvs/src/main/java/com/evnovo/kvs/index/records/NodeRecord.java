/*
 * Converts a node description to a DSROOT25 entity keyed by nodeId, and back. It also packs five
 * small integers into one long. Bits 0-7 hold field0 minus 1, bits 8-11 hold field1, bits 12-15
 * hold field2, bits 16-23 hold field3 minus 1, and bits 24 and up hold field4.
 */
package com.evnovo.kvs.index.records;

import com.evnovo.kvs.store.Entity;

public class NodeRecord {

    public long nodeId = -1;
    public String nodeName = null;
    public long parentRef = -1;
    public long childRef = -1;
    public long flags = 0;
    public long rootPos = -1;

    /**
     * The indexId argument is stored in parentRef. childRef is never set here, and fromEntity does
     * not read R2, so childRef stays -1 after a round trip.
     */
    public NodeRecord(long nodeId, String rootName, long indexId, long flags, long rootPos) {
        this.nodeId = nodeId;
        this.nodeName = rootName;
        this.parentRef = indexId;
        this.flags = flags;
        this.rootPos = rootPos;
    }


    public static NodeRecord fromEntity(Entity entity) {

        long nodeId = (Long)entity.get_property(Columns.iidKey);
        String nodeName = (String)entity.get_property(Columns.nidKey);
        long parentRef = (Long)entity.get_property(Columns.reserved1Key);
        long flags = (Long)entity.get_property(Columns.flagsKey);
        long rootPos = (Long)entity.get_property(Columns.rpKey);

        return new NodeRecord(nodeId, nodeName, parentRef, flags, rootPos);
    }


    public Entity toEntity() {
        Entity entity = new Entity("DSROOT25", Long.valueOf(nodeId));
        entity.set_property(Columns.iidKey, nodeId);
        entity.set_property(Columns.nidKey, nodeName);
        entity.set_property(Columns.reserved1Key, parentRef);
        entity.set_property(Columns.reserved2Key, childRef);
        entity.set_property(Columns.flagsKey, flags);
        entity.set_property(Columns.rpKey, rootPos);

        return entity;
    }


    /**
     * Each mask picks the bit range of one field in the layout that encode builds.
     */
    public static long mask0 =  255l;
    public static long mask1 =  15l << 8;
    public static long mask2 =  15l << 12;
    public static long mask3 =  255l << 16;
    public static long mask4 =  -1l << 24;


    /**
     * encode ORs each int in without masking it, so field1 and field2 must fit 0..15 and field0
     * and field3 must fit 1..256, or their bits overlap their neighbours. For example,
     * encode(1,2,3,4,5) gives 5<<24 | 3<<16 | 3<<12 | 2<<8 | 0 = 84095488, and the decoders return
     * 1, 2, 3, 4 and 5 again.
     */
    public static long encode(int field0, int field1, int field2, int field3, int field4) {

        field0 -= 1;
        field3 -= 1;

        long encoded = 0;
        encoded |= field4;
        encoded = encoded << 8;
        long blank = 0;
        encoded |= field3;
        encoded = encoded << 4;
        encoded |= field2;
        encoded = encoded << 4;
        encoded |= field1;
        encoded = encoded << 8;
        encoded |= field0;
        return encoded;
    }

    /**
     * Adds back the 1 that encode subtracted, so a stored 0 decodes as 1.
     */
    public static int decodeField0(long encoded) {
        return (int)(((encoded & mask0) >>> 0) + 1l);
    }

    public static int decodeField1(long encoded) {
        return (int)((encoded & mask1) >>> 8);
    }

    public static int decodeField2(long encoded) {
        return (int)((encoded & mask2) >>> 12);
    }

    public static int decodeField3(long encoded) {
        return (int)(((encoded & mask3) >>> 16) + 1l);
    }

    /**
     * mask4 keeps every bit from 24 up, and the shift moves them down before the result is
     * narrowed to an int.
     */
    public static int decodeField4(long encoded) {
        return (int)((encoded & mask4) >>> 24);
    }

}
