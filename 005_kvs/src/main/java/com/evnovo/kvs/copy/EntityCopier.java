/*
 * Copies every entity record of a source datastore into the target's root bucket, then copies the
 * source's two entity index trees. copyEntities scans the entity table. For each record it
 * rewrites the values into the target entity file, gives the rewritten block a new target pointer,
 * and maps the old pointer to the new one in offsetMap. The id tree and kind tree are then copied
 * by the shared TreeCopySession, and their new roots are stored at two fixed pointer-store
 * offsets.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;

public final class EntityCopier {

  private PrintEntityByOffset printer;
  private Datastore2 sourceController;
  private Datastore2 targetController;
  private BucketContext sourceStore;
  private BucketContext targetStore;

  /**
   * Maps each source entity pointer to its new target pointer; it must be assigned before
   * copyEntities, which writes to it for every record.
   */
  public StoreHandle offsetMap;
  /**
   * Copies the index trees and carries the stats; it must be assigned before copyEntities.
   */
  public TreeCopySession treeCopier;

  public EntityCopier(Datastore src, Datastore dest)
      throws IOException {
    
    this.printer = new PrintEntityByOffset();

    this.sourceController = src.ds_controller;
    this.targetController = dest.ds_controller;

    this.sourceStore = this.sourceController.contextManager.rootBucket;
    this.targetStore = this.targetController.contextManager.rootBucket;
  }

  public final void copyEntities() throws 
    DataStoreException, IOException {
    long offset = 0;
    long entity_count = 0;
    IndexCursor cur = sourceController.entityTable.tree.getCurrent();

    Cursor cursor = cur.newScanCursor();

    while (cursor.hasNext()) {
      IdxKey k = (IdxKey) cursor.next();
      offset = k.ptr_entity;

      // The index key holds a pointer id, so it is read through the pointer store to get the
      // record block's offset.
      offset = sourceStore.pointerStore.readValue(offset);
      FileHeader rec = sourceStore.entityFile.readBlock(offset);

      // rewrite every value reference of the record into the target store
      EntityCodec codec = targetStore.entityFile;
      // -1 marks an absent reference and is kept. Any other value is a source offset: its value is
      // read and written again in the target, and the new offset replaces the old one in rec.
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
      // offsetMap keeps this new target pointer, not the block offset, keyed by the source
      // pointer.
      offset = this.targetStore.pointerStore.allocate(offset);

      this.offsetMap.writeValue(k.ptr_entity, offset);

      entity_count += 1;
    }
    treeCopier.stats.buckets = entity_count;

    // With no entities the trees are not copied, and the target slots 144 and 152 keep their
    // current values.
    if (entity_count == 0) {
      return;
    }

    IndexCursor id_index = sourceController.entityTable.getBidIndex();
    IndexCursor kind_index = sourceController.entityTable
        .getBnIndex();

    long new_id_tree_root = 0, new_k_tree_root = 0;
    new_id_tree_root = treeCopier.copyTree(id_index);
    new_k_tree_root = treeCopier.copyTree(kind_index);
    BucketContext targetStore = targetController.contextManager.rootBucket;
    targetStore.pointerStore
    .writeValue(144L,
        new_id_tree_root);
    targetStore.pointerStore
    .writeValue(152L,
        new_k_tree_root);
  }
}
