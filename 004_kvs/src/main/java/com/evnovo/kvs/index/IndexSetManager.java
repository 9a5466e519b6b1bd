/*
 * Stores index-set rows (IS_ID, KEY_ID, KIND_ID, IDX_TYPE and four reference fields) in a
 * controller with two trees: one keyed on IS_ID and a composite one keyed on KEY_ID, KIND_ID and
 * IDX_TYPE. Rows are found by set id or by that triple, and loadByKey follows the triple to a set
 * id and then loads the set's tree definitions through IndexTree. The constructor must finish
 * building the controller before creating the IndexTreeCache, which reads the datastore back from
 * it.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

public class IndexSetManager {
  private int isIdTreeNo = 0;
  private int kiTreeNo = 1;
  public static final byte TYPE_ONE = 1;
  public static final byte TYPE_TWO = 2;
  public static final byte TYPE_THREE = 3;

  public IndexTreeCache treeCache = null;

  public SimpleIndexController store;

  public IndexSetManager(Datastore2 store) {
    String[] indexSetProps = {"IS_ID", "KEY_ID", "KIND_ID", "IDX_TYPE", "R1", "R2", "R3", "R4"};
    long indexId = 4;
    String[] indexSetIds = {"IS_ID"};
    short[] pip_is_id = PropertyIds.indexOfNames(indexSetIds, indexSetProps);
    String[] indexKI = {"KEY_ID", "KIND_ID", "IDX_TYPE"};
    // The three names form one composite key for the second tree; IndexKeys.fromTriple builds
    // lookups in this same order.
    short[] pip_ki = PropertyIds.indexOfNames(indexKI, indexSetProps);

    IndexColumn[] cols = {
      new IndexColumn(0, pip_is_id, 0, -1, (byte) -1),
      new IndexColumn(1, pip_ki, 0, -1, (byte) -1),
    };

    IndexSet is1 = new IndexSet(cols);
    IndexDataBuilder idb = new IndexDataBuilder(indexSetProps, is1);

    PageAccessor heap = store.tableStore.getRootBucket();

    // A result of -1 skips the matching setValue call, so that tree gets no position from here.
    long p1 = heap.pointerTable.allocatePointer(104L);
    long p2 = heap.pointerTable.allocatePointer(112L);

    if (p1 != -1) idb.setValue(isIdTreeNo, p1);
    if (p2 != -1) idb.setValue(kiTreeNo, p2);

    this.store = new SimpleIndexController(store, indexId, idb, (byte) 4);

    this.store.indexSet.indexes.indexes[isIdTreeNo].setLazyValues(true);
    this.store.indexSet.indexes.indexes[kiTreeNo].setLazyValues(true);

    // Created last, because the cache reads the datastore through this.store.
    treeCache = new IndexTreeCache(this);
  }

  public IndexQuery getIsIdIndex() {
    IndexQuery ti;

    // The lock covers only the array read; the returned tree is used afterwards without it.
    synchronized (store) {
      ti = store.indexSet.indexes.indexes[isIdTreeNo];
    }

    return ti;
  }

  public IndexQuery getKeyIndex() {
    IndexQuery ti;

    synchronized (store) {
      ti = store.indexSet.indexes.indexes[kiTreeNo];
    }

    return ti;
  }

  public void save(Entity set) {
    synchronized (store) {
      store.updateKey(set);
    }
  }

  public void remove(long isId) {
    synchronized (store) {
      // The row is read first because the composite key for the second tree comes from its KEY_ID,
      // KIND_ID and IDX_TYPE values.
      Entity entry = findById(isId);
      IndexSetRecord rec = IndexSetRecord.fromEntity(entry);

      IdxKey key1 = IndexKeys.fromPrimitiveIdKey(isId);
      IdxKey key2 = IndexKeys.fromTriple(rec.keyId, rec.kindId, rec.indexType);
      getIsIdIndex().remove(key1);
      getKeyIndex().remove(key2);

      store.flush();
    }
  }

  public Entity findById(long id) {
    Entity entry;

    synchronized (store) {
      IndexQuery ti = getIsIdIndex();
      IdxKey ik = IndexKeys.fromPrimitiveIdKey(id);
      entry = store.findEntity(ik, ti);
    }

    return entry;
  }

  public Entity findByKey(long nodeId, long entityKindId, byte indexType) {
    Entity entry;

    synchronized (store) {
      IndexQuery ti = getKeyIndex();
      IdxKey ik = IndexKeys.fromTriple(nodeId, entityKindId, indexType);
      entry = store.findEntity(ik, ti);
    }

    return entry;
  }

  public IndexDataHolder loadByKey(long nodeId, long entityKindId, byte indexType) {
    Entity entry = findByKey(nodeId, entityKindId, indexType);

    IndexDataHolder set = null;

    if (entry != null) {
      // Returns null when no row has the triple; otherwise the row's IS_ID selects the set to
      // load.
      set = loadIndexSet((Long) entry.get_property("IS_ID"));
    }

    return set;
  }

  public IndexDataHolder loadIndexSet(long isid) {
    // No lock spans the whole load; findById and IndexTree.load each lock their own controller.
    IndexSetRecord isr = IndexSetRecord.fromEntity(findById(isid));

    if (isr.indexSetId == -1) {
      throw new RuntimeException("2222 load indexes, isr.index_set_id == -1");
    }

    if (isid == -1) {
      throw new RuntimeException("2222 load indexes, index_set_id == -1");
    }

    // The stored IS_ID must equal the requested id, and ref3 must be set because it becomes the
    // root of the tree loaded below.
    if (isid != isr.indexSetId) {
      throw new RuntimeException("2222 index_set_id != isr.index_set_id");
    }

    if (isr.ref3 == -1) {
      throw new RuntimeException("2222 isr.root_prt_tree_id == -1");
    }

    Datastore2 store2 = this.store.getStore();
    // ref3 becomes the root of the IndexTree's single column and ref4 its last argument; load then
    // scans that tree into an IndexDataHolder.
    IndexDataHolder idh = new IndexTree(store2, isid, isr.ref3, isr.ref4).load();

    return idh;
  }
}
