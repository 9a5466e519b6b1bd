/*
 * Maps an index's id, name, reserved value, flags and root pointer to and from the entity
 * properties IID, NID, R1, FL and RP. It also packs five small ints into one long using static
 * masks. The masks are set in the static block and must line up with the shifts in pack and the
 * decode methods.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.store.Entity;

public final class IndexRecord {
   public long        id;
   public String      name;
   public Entity      entity;
   public long        reserved1;
   public long        extra;
   public long        flags;
   public long        rootPtr;
   public static long maskLow;
   public static long maskSecond;
   public static long maskThird;
   public static long maskFourth;
   public static long maskHigh;
   
   public IndexRecord(final Entity entity) throws DataStoreException {
      // These defaults are overwritten below, except extra, which is not read from the entity and
      // stays -1.
      this.id = -1L;
      this.name = null;
      this.reserved1 = -1L;
      this.extra = -1L;
      this.flags = 0L;
      this.rootPtr = -1L;
      this.entity = entity;
      // Casting an Object to long unboxes through Long, so IID, R1, FL and RP must each be a
      // non-null Long.
      this.id = (long)entity.get_property_value("IID");
      this.name = (String)entity.get_property_value("NID");
      this.reserved1 = (long)entity
            .get_property_value("R1");
      this.flags = (long)entity
            .get_property_value("FL");
      this.rootPtr = (long)entity
            .get_property_value("RP");
   }
   
   public IndexRecord(final long id, final String name, final long reserved1, final long flag) {
      this.id = -1L;
      this.name = null;
      this.reserved1 = -1L;
      this.extra = -1L;
      this.flags = 0L;
      this.rootPtr = -1L;
      this.id = id;
      this.name = name;
      this.reserved1 = reserved1;
      this.flags = flag;
      // A record built from values has no tree yet, so its root pointer is -1 and entity is null.
      this.rootPtr = -1L;
   }

   static {
      // The masks select bits 0–7, 8–11, 12–15, 16–23 and 24 upward, matching the field widths
      // pack uses.
      IndexRecord.maskLow = 255L;

      IndexRecord.maskSecond = 3840L;

      IndexRecord.maskThird = 61440L;

      IndexRecord.maskFourth = 16711680L;

      IndexRecord.maskHigh = -16777216L;
   }

   // Packs five fields into one long: a and d are stored minus one.
   public static long pack(final int a, final int b, final int c, final int d, final int e) {
      // From the low bit, pack stores a-1 in 8 bits, b and c in 4 bits each, and d-1 in 8 bits,
      // with e above them. For example, pack(1,2,3,4,5) = 0x5033200 = 84095488, and the decoders
      // return 1,2,3,4,5. The fields are not masked, so a and d must be 1..256 and b and c 0..15,
      // or they spill into the next field.
      final long high = (long)e;
      final int n = d - 1;
      final int third = c;
      final int second = b;
      final int low = a - 1;
      return ((((high << 8 | n) << 4 | third) << 4 | second) << 8 | low) << 0L;
   }
   
   public static int decodeFirst(final long val) {
      // The +1 reverses the a-1 that pack stores.
      return (int)((val & IndexRecord.maskLow) >>> 0L) + 1;
   }
   
   public static int decodeSecond(final long val) {
      return (int)((val & IndexRecord.maskSecond) >>> 8L);
   }
   
   public static int decodeThird(final long val) {
      return (int)((val & IndexRecord.maskThird) >>> 12L);
   }
   
   public static int decodeFourth(final long val) {
      // The +1 reverses the d-1 that pack stores.
      return (int)((val & IndexRecord.maskFourth) >>> 16L) + 1;
   }
   
   public static int decodeHigh(final long val) {
      // The int cast keeps the low 32 of the 40 bits above bit 24, which is exactly the e given to
      // pack, including negative values.
      return (int)((val & IndexRecord.maskHigh) >>> 24L);
   }
}
