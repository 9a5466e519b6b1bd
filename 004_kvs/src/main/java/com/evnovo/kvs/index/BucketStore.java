/*
 * Stores bucket rows with the properties BID, BN, BT and R1 in a controller that keeps two trees,
 * one keyed on BID and one on BN. The constructor defines both columns, attaches positions taken
 * from the root bucket's pointer table and then builds the controller, so the trees can be reached
 * only after construction. Lookups by id or name pick the matching tree, build a key through
 * IndexKeys and ask the controller for the entity. Every public method except the two index
 * getters locks the controller.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.index.records.BlockRecord;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class BucketStore {
  /**
   * Slot numbers of the id and name trees in the controller's index array; they match the column
   * ids 0 and 1 given in the constructor.
   */
  private int idTreeNo = 0;
  private int nameTreeNo = 1;
  public SimpleIndexController store;

  private Datastore2 database = null;

  public BucketStore(Datastore2 store) {
    this.database = store;

    String[] props = {"BID", "BN", "BT", "R1"};
    long indexId = 1;
    String[] parent_ids_id = {"BID"};
    String[] parent_ids_name = {"BN"};

    short[] pip = PropertyIds.indexOfNames(parent_ids_id, props);
    short[] pip2 = PropertyIds.indexOfNames(parent_ids_name, props);

    IndexColumn[] cols = {
      new IndexColumn(0, pip, 0, -1, (byte) -1),
      new IndexColumn(1, pip2, 0, -1, (byte) -1),
    };

    IndexSet is1 = new IndexSet(cols);
    IndexDataBuilder idb = new IndexDataBuilder(props, is1);

    PageAccessor heap = store.tableStore.getRootBucket();

    // A result of -1 skips the matching setValue call below, so that tree gets no position from
    // here.
    long p1 = heap.pointerTable.allocatePointer(144L);
    long p2 = heap.pointerTable.allocatePointer(152L);

    if (p1 != -1) idb.setValue(idTreeNo, p1);
    if (p2 != -1) idb.setValue(nameTreeNo, p2);

    // The lazy-value switch below reaches the trees through this controller, so it has to follow
    // its construction.
    this.store = new SimpleIndexController(database, indexId, idb, (byte) 9);

    this.store.indexSet.indexes.indexes[idTreeNo].setLazyValues(true);
    this.store.indexSet.indexes.indexes[nameTreeNo].setLazyValues(true);
  }

  public IndexQuery getIdIndex() {
    return store.indexSet.indexes.indexes[idTreeNo];
  }

  public IndexQuery getNameIndex() {
    return store.indexSet.indexes.indexes[nameTreeNo];
  }

  public void save(Entity entry) {
    // Locks on the controller so saves and lookups from different threads do not interleave.
    synchronized (store) {
      store.updateKey(entry);
    }
  }

  public String getNameById(Long id) {
    String k;

    synchronized (store) {
      IndexQuery ti = getIdIndex();
      // The key is built from the id alone with no kind or parent, which is a different shape from
      // the property-value key findEntityById uses on the same tree.
      IdxKey ik = IndexKeys.fromId(id);
      Entity entry = store.findEntity(ik, ti);
      // Returns null when no row has this id; otherwise BN is cast to String.
      if (entry == null) return null;
      k = (String) entry.get_property("BN");
    }

    return k;
  }

  public Long getIdByName(String id) {
    synchronized (store) {
      IdxKey ik = IndexKeys.fromName(id);

      Entity entry = store.findEntity(ik, getNameIndex());

      if (entry == null) return null;

      // A null BID would throw a NullPointerException when unboxed here.
      long r = (Long) entry.get_property("BID");
      return r;
    }
  }

  public Entity findEntityById(Long id) {
    Entity entry;

    synchronized (store) {
      IndexQuery ti = getIdIndex();
      IdxKey ik = IndexKeys.fromIdValue(id);

      entry = store.findEntity(ik, ti);
    }

    return entry;
  }

  public BlockRecord getBucketById(Long id) {
    synchronized (store) {
      // findEntityById takes the same lock again; Java monitors are reentrant, so this nested lock
      // does not block.
      Entity entry = findEntityById(id);
      if (entry != null) {
        BlockRecord e = BlockRecord.fromEntity(entry);
        return e;
      }

      return null;
    }
  }

  public ArrayList<BlockRecord> listAll() {
    synchronized (store) {
      ArrayList<BlockRecord> al = new ArrayList<BlockRecord>();
      IndexQuery ti = getIdIndex();
      // Walks every key of the id tree and loads the entity for each, so the list holds one record
      // per key in the cursor's order.
      KeyCursor ki = ti.scanAllKeys();
      while (ki.hasNext()) {
        IdxKey ik = (IdxKey) ki.next();
        Entity entry = store.findEntity(ik, ti);
        al.add(BlockRecord.fromEntity(entry));
      }
      return al;
    }
  }

  public long maxId() {
    synchronized (store) {
      // Starts at 2, so the result is never below 2: with no rows it returns 2, with ids 1 and 5
      // it returns 5, with only id 1 it returns 2.
      long maxId = 2;
      IndexQuery ti = getIdIndex();
      KeyCursor ki = ti.scanAllKeys();
      while (ki.hasNext()) {
        IdxKey ik = (IdxKey) ki.next();
        Entity entry = store.findEntity(ik, ti);

        long nid = (Long) entry.get_property("BID");
        if (nid > maxId) {
          maxId = nid;
        }
      }

      return maxId;
    }
  }

  public void flush() {
    synchronized (store) {
      // Calls printIndex on the default index while holding the lock.
      store.indexSet.getDefault().printIndex();
    }
  }
}
