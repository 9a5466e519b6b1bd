/*
 * Copies every entity of every kind from a source datastore's common bucket into a target bucket.
 * copyAll scans the kind table and passes each kind's NAME_ID to copyTable. copyTable walks that
 * kind's access index in ascending order, rewrites each record's values into the target, allocates
 * a new pointer, and stores old pointer to new pointer in offsetMap. offsetMap must be set before
 * copyAll, and its store must be a LinkedRecordStore. copyAll returns the total number of entities
 * copied.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.LinkedRecordStore;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.AscendingRangeCursor;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;

public final class TableCopier {

  private PrintEntityByOffset printer;
  private Datastore2 sourceController;
  private BucketContext sourceStore;
  private BucketContext targetStore;

  public StoreHandle offsetMap;

  public TableCopier(Datastore2 source, BucketContext targetStore)
      throws IOException {
    this.printer = new PrintEntityByOffset();

    this.sourceController = source;
    this.sourceStore = this.sourceController.contextManager.commonBucket;
    this.targetStore = targetStore;
  }

  public final long copyAll() throws 
    DataStoreException, IOException {
    long entity_count = 0;

    IndexCursor cur = this.sourceController.kindTable.table
        .getCurrent();
    
    {
      AbstractIndex index = sourceController.kindTable.table;
      Cursor cursor = cur.newScanCursor();

      while (cursor.hasNext()) {
        IdxKey k1 = (IdxKey) cursor.next();
        Entity kind = index.lookup(k1, cur);

        Key k0 = kind.get_key();

        Object o_name_id_1 = k0.get_name_id();
        // A kind whose key has no name or id aborts the copy.
        if (o_name_id_1 == null) {
          throw new RuntimeException("(o_name_id_1 == null)");
        }
        // The casts throw if NAME_ID is not a String, or if TBL_ID is missing or not a Long.
        String name_id = (String) kind.get_property_value("NAME_ID");
        long tbl_id = (Long) kind.get_property_value("TBL_ID");

        long count = copyTable(name_id);
        entity_count += count;
      }
    }
    return entity_count;
  }

  private final long copyTable(String name) throws 
  IOException, DataStoreException {
    long entity_count = 0;

    long offset = 0;
    // The range cursor starts from the first entry of the kind's access index, so records are
    // copied in key order.
    IndexCursor cur = this.sourceController.pageTable.openKindCursorByName(name).access.getFirst();

    AscendingRangeCursor range = new AscendingRangeCursor(cur);
    while (range.hasNext()) {
      IdxKey k = (IdxKey) range.next();

      offset = k.ptr_entity;

      // Turns the pointer id into the block offset in the source common bucket.
      offset = sourceStore.pointerStore.readValue(offset);
      FileHeader rec = sourceStore.entityFile.readBlock(offset);

      // rewrite every value reference of the record into the target store
      EntityCodec codec = targetStore.entityFile;
      // -1 marks an absent reference and is kept; any other value is a source offset whose value
      // is written again in the target.
      if (rec.rootPage != -1) {
        rec.rootPage = codec
            .writeValue(sourceStore.entityFile.readValue(rec.rootPage).value);
      }
      if (rec.freePage != -1) {
        rec.freePage = codec
            .writeValue(sourceStore.entityFile.readValue(rec.freePage).value);
      }
      if (rec.length != -1) {
        rec.length = codec
            .writeValue(sourceStore.entityFile.readValue(rec.length).value);
      }
      for (int i = 0; i < rec.entries.length; i++) {

        long t1 = codec.writeValue(
            sourceStore.entityFile.readValue(rec.entries[i].offset).value);
        rec.entries[i].offset = t1;
      }
      offset = codec.writeBlock(rec);
      // offsetMap gets the new pointer, keyed by the source pointer; the entry is written with
      // Long.MAX_VALUE as its third argument.
      long new_offset = targetStore.pointerStore.allocate(offset);
      ((LinkedRecordStore) this.offsetMap.store).writeEntry(k.ptr_entity, new_offset,
          Long.MAX_VALUE);
      // Reads the entry back; a value other than new_offset throws, so a failed map write stops
      // the copy at that record.
      long o = this.offsetMap.readValue(k.ptr_entity);

      if (!(o == new_offset)) {
        throw new RuntimeException("if (o != new_offset)");
      }
      entity_count += 1;
    }
    return entity_count;
  }
}
