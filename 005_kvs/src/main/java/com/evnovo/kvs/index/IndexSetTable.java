/*
 * Stores index-set records in one InsertIndex with two indexes: one on IDX_SET_ID, and one on the
 * composite KEY_ID, KIND_ID and INDEX_TYPE. Index roots are restored from the bucket's pointer
 * store when they were recorded. loadIndexes turns one record into an IndexSetData by opening the
 * PropTreeTable whose roots the record holds and reading its definitions; loadIndexViewByKey first
 * finds the set id through the composite index. Every method after the constructor locks on tree,
 * and nested calls re-enter the same monitor.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.ds.index.InsertIndex;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;

import java.io.IOException;

public final class IndexSetTable {

  private int idIndex = 0;
  private int kindIndex = 1;

  public InsertIndex tree;
  public BucketContext store;

  public IndexSetTable(Datastore2 be, BucketContext store) throws DataStoreException, IOException {
    this.store = store;

    // Position 0 indexes IDX_SET_ID alone, and position 1 indexes three columns as one
    // multi-property key.
    PropertyDef[] k3v7 = new PropertyDef[2];

    String[] s = { "IDX_SET_ID" };
    k3v7[idIndex] = new PropertyDef(idIndex, s, -1L, (byte) -1);

    String[] s2 = { "KEY_ID", "KIND_ID", "INDEX_TYPE" };
    k3v7[kindIndex] = new PropertyDef(kindIndex, s2, -1L, (byte) -1);
    
    PropDefArray idxDefs = new PropDefArray(k3v7);

    String[] keys = { 
        "IDX_SET_ID", 
        "KEY_ID", 
        "KIND_ID", 
        "INDEX_TYPE", 
        "R1",
        "R2", 
        "ROOT_PTR_INDEX_SET_TREE_ID", 
        "ROOT_ROOT_PTR_INDEX_SET_PNAMES" };

    IndexDefinition isIndexDef = new IndexDefinition(keys, idxDefs);

    // -1 in either slot leaves that index's offset unset.
    long idxSetIdIndex = store.pointerStore.readValue(104L);
    long kindIndexSetIndex = store.pointerStore.readValue(112L);

    if (idxSetIdIndex != -1)
      isIndexDef.setOffset(idIndex, idxSetIdIndex);
    if (kindIndexSetIndex != -1)
      isIndexDef.setOffset(kindIndex, kindIndexSetIndex);

    this.tree = new InsertIndex(be, store, null, 9223372036854775803L, isIndexDef, (byte) 4);
    tree.controller.cursors[idIndex].enableLazy();
    tree.controller.cursors[kindIndex].enableLazy();

  }

  public final IndexCursor getIdIndex() {
    synchronized (tree) {
      return tree.controller.cursors[idIndex];
    }
  }

  public final IndexCursor getKindIndex() {
    synchronized (tree) {
      return tree.controller.cursors[kindIndex];
    }
  }

  public final void putEntity(Entity bid) throws DataStoreException {
    synchronized (tree) {
      tree.insert(bid);
    }
  }

  public final Entity findById(long index_set_id) throws DataStoreException {
    synchronized (tree) {
      IndexCursor is_cursor = getIdIndex();
      IdxKey idxKey = IdxKeys.forPropertyLong(index_set_id);
      Entity bid = tree.lookup(idxKey, is_cursor);
      return bid;
    }
  }

  /**
   * The composite key follows column order, with INDEX_TYPE fixed at byte 3; for example, (7, 12)
   * looks up (7L, 12L, (byte) 3). It returns null when nothing matches.
   */
  public final Entity findBySetKindType(long key_id, long kind_id) throws DataStoreException {
    synchronized (tree) {
      IndexCursor is_cursor = getKindIndex();
      PropertyValue[] ikeys = new PropertyValue[3];
      ikeys[0] = new PropertyValue(new Long(key_id));
      ikeys[1] = new PropertyValue(new Long(kind_id));
      ikeys[2] = new PropertyValue(new Byte((byte) 3));
      IdxKey idxKey = new IdxKey(ikeys);
      Entity bid = tree.lookup(idxKey, is_cursor);
      return bid;
    }
  }

  /**
   * k is passed as KEY_ID and key_id as KIND_ID; the method returns null when no record matches,
   * and otherwise loads the set named by its IDX_SET_ID.
   */
  public final IndexSetData loadIndexViewByKey(long k, long key_id) throws DataStoreException {
    synchronized (tree) {
      Entity index_set;
      IndexSetData index = null;
      if ((index_set = findBySetKindType(k, key_id)) != null) {
        index = loadIndexes(((Long) index_set.get_property_value("IDX_SET_ID")).longValue());
      }
      return index;
    }
  }

  public final IndexSetData loadIndexes(long index_set_id) throws DataStoreException {
    synchronized (tree) {
      // Each check below fails with RuntimeException, not DataStoreException, for a record without
      // an id, a requested id of -1, a mismatched id, or a missing PropTreeTable root.
      Entity index_set = findById(index_set_id);
      IndexSetRecord idxSetRecord = new IndexSetRecord(index_set);
      if (idxSetRecord.indexSetId == -1)
        throw new RuntimeException("2222 load indexes, isr.index_set_id == -1");
      if (index_set_id == -1)
        throw new RuntimeException("2222 load indexes, index_set_id == -1");
      if (index_set_id != idxSetRecord.indexSetId)
        throw new RuntimeException("2222 index_set_id != isr.index_set_id");
      if (idxSetRecord.rootPtrTreeId == -1)
        throw new RuntimeException("2222 isr.root_prt_tree_id == -1");
      if (idxSetRecord.rootPnames == -1)
        throw new RuntimeException("2222 isr.root_prt_pnames == -1");

      // The index-set id also serves as the PropTreeTable's tree id, and the record's two roots
      // reopen that table's two indexes.
      PropTreeTable propTreeTable = new PropTreeTable(tree.getStore(), store, index_set_id, idxSetRecord.rootPtrTreeId,
          idxSetRecord.rootPnames);
      IndexSetData index = propTreeTable.toPropertyIndex();
      return index;
    }

  }

}
