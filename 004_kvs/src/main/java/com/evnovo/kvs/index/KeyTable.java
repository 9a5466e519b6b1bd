/*
 * Maps key strings to numeric key ids in a controller with two trees: tree 0 keyed on KEY_STR and
 * tree 1 on KEY_ID, with INDEX_ID stored alongside. Name lookups use the name-only key shape
 * against the KEY_STR tree, and id lookups use the single property-value shape against the KEY_ID
 * tree. Every lookup and save runs under the controller's lock, and the two index getters only
 * read the controller's array.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.records.KeyRecord;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

public class KeyTable {
  public SimpleIndexController store;
  private int keyStrTreeNo = 0;
  private int keyIdTreeNo = 1;

  public KeyTable(Datastore2 store) {
    String store_name = "KEY_TABLE";
    long indexId = 3;

    String[] parent_name = {"KEY_STR"};
    String[] parent_id = {"KEY_ID"};

    String[] props = {"KEY_STR", "KEY_ID", "INDEX_ID"};
    short[] pip = PropertyIds.indexOfNames(parent_name, props);
    short[] pip2 = PropertyIds.indexOfNames(parent_id, props);

    IndexColumn[] cols;

    cols = new IndexColumn[2];

    byte idx_type = (byte) -1;

    cols[0] = new IndexColumn(0, pip, 0, -1, idx_type);
    cols[1] = new IndexColumn(1, pip2, 0, -1, idx_type);

    PageAccessor heap = store.tableStore.getRootBucket();

    IndexSet is1 = new IndexSet(cols);
    IndexDataBuilder idb = new IndexDataBuilder(props, is1);

    // A result of -1 skips the matching setValue call, so that tree gets no position from here.
    long idiv = heap.pointerTable.allocatePointer(88L);
    long nmap = heap.pointerTable.allocatePointer(96L);

    if (idiv != -1) idb.setValue(keyStrTreeNo, idiv);
    if (nmap != -1) idb.setValue(keyIdTreeNo, nmap);

    // Lazy values are set only after the controller exists, because the trees are reached through
    // it.
    this.store = new SimpleIndexController(store, indexId, idb, (byte) 1);
    this.store.indexSet.indexes.indexes[keyStrTreeNo].setLazyValues(true);
    this.store.indexSet.indexes.indexes[keyIdTreeNo].setLazyValues(true);
  }

  public IndexQuery getKeyStrIndex() {
    return store.indexSet.indexes.indexes[keyStrTreeNo];
  }

  public IndexQuery getKeyIdIndex() {
    return store.indexSet.indexes.indexes[keyIdTreeNo];
  }

  public void save(Entity raw_entry) {
    synchronized (store) {
      store.updateKey(raw_entry);
    }
  }

  public Entity findById(long id) {
    Entity entry;

    synchronized (store) {
      IndexQuery ti = getKeyIdIndex();
      // Single property-value key, matching the shape getKeyStr uses on the same tree.
      IdxKey ik = IndexKeys.fromPrimitiveId(id);
      entry = store.findEntity(ik, ti);
    }

    return entry;
  }

  public String getKeyStr(long id) {
    synchronized (store) {
      IndexQuery ti = getKeyIdIndex();
      IdxKey ik = IndexKeys.fromPrimitiveId(id);
      Entity entry = store.findEntity(ik, ti);
      // Expects the id to be stored: the found entity is read directly.
      String k = (String) entry.get_property("KEY_STR");
      return k;
    }
  }

  private long getKeyId(String name) {
    synchronized (store) {
      // Name-only key: the name with no kind or parent.
      IdxKey ik = IndexKeys.nameOnlyKey(name);
      Entity entry = store.findEntity(ik, getKeyStrIndex());

      long r = (Long) entry.get_property("KEY_ID");
      return r;
    }
  }

  public Entity findByName(String name) {
    synchronized (store) {
      IdxKey ik = IndexKeys.nameOnlyKey(name);
      Entity raw_entry = store.findEntity(ik, getKeyStrIndex());
      return raw_entry;
    }
  }

  public KeyRecord getEntry(String name) {
    synchronized (store) {
      Entity raw_entry = findByName(name);

      KeyRecord rec = null;

      // Returns null when the name is not stored.
      if (raw_entry != null) {
        rec = KeyRecord.fromEntity(raw_entry);
      }

      return rec;
    }
  }

  private boolean containsKey(String name) {
    synchronized (store) {
      IdxKey ik = IndexKeys.nameOnlyKey(name);
      // Checks the KEY_STR tree through the controller's index set, using the same name-only key
      // as the lookups.
      return store.indexSet.containsKey(ik, getKeyStrIndex());
    }
  }

  public void flush() {
    synchronized (store) {
      // Calls printIndex on the default index while holding the lock.
      store.indexSet.getDefault().printIndex();
    }
  }
}
