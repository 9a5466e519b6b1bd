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

  public StoreHandle offsetMap;
  public TreeCopySession treeCopier;

  public EntityCopier(Datastore src, Datastore dest)
      throws IOException {
    
    this.printer = new PrintEntityByOffset();

    this.sourceController = src.ds_controller;
    this.targetController = dest.ds_controller;

    this.sourceStore = this.sourceController.stores.entityStore;
    this.targetStore = this.targetController.stores.entityStore;
  }

  public final void copyEntities() throws 
    DataStoreException, IOException {
    long offset = 0;
    long entity_count = 0;
    IndexCursor cur = sourceController.entityTable.store.openCursor();

    Cursor cursor = cur.cursor();

    while (cursor.hasNext()) {
      IdxKey k = (IdxKey) cursor.next();
      offset = k.ptr_entity;

      offset = sourceStore.pointerStore.readValue(offset);
      FileHeader rec = sourceStore.valueStore.readPointer(offset);

      // rewrite every value reference of the record into the target store
      EntityCodec codec = targetStore.valueStore;
      if (rec.keyPtr != -1) {
        rec.keyPtr = codec
            .writeValue(sourceStore.valueStore.readValue(rec.keyPtr).value);
      }
      if (rec.kindPtr != -1) {
        rec.kindPtr = codec
            .writeValue(sourceStore.valueStore.readValue(rec.kindPtr).value);
      }
      if (rec.parentPtr != -1) {
        rec.parentPtr = codec
            .writeValue(sourceStore.valueStore.readValue(rec.parentPtr).value);
      }
      for (int i = 0; i < rec.props.length; i++) {
        long t1 = codec.writeValue(
            sourceStore.valueStore.readValue(rec.props[i].offset).value);
        rec.props[i].offset = t1;
      }

      offset = codec.writeBlock(rec);
      offset = this.targetStore.pointerStore.allocate(offset);

      this.offsetMap.put(k.ptr_entity, offset);

      entity_count += 1;
    }
    treeCopier.stats.buckets = entity_count;

    if (entity_count == 0) {
      return;
    }

    IndexCursor id_index = sourceController.entityTable.getIdIndex();
    IndexCursor kind_index = sourceController.entityTable
        .getKindIndex();

    long new_id_tree_root = 0, new_k_tree_root = 0;
    new_id_tree_root = treeCopier.copyTree(id_index);
    new_k_tree_root = treeCopier.copyTree(kind_index);
    BucketContext targetStore = targetController.stores.entityStore;
    targetStore.pointerStore
    .put(144L,
        new_id_tree_root);
    targetStore.pointerStore
    .put(152L,
        new_k_tree_root);
  }
}
