/*
 * Keeps rows linking a numeric id (IID) to a name (NID), together with R1, R2, FL and RP, in a
 * controller with one tree on IID and one on NID. The constructor sets up both columns, attaches
 * positions from the root bucket's pointer table and builds the controller. Lookups and removals
 * build a single property-value key through IndexKeys and query the matching tree under the
 * controller's lock; removal deletes from both trees so they stay in step. toEntryByName turns a
 * stored row into an IndexEntry by decoding its packed flags into IndexSettings.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.records.NodeRecord;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.kv.cursor.IndexEntry;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class IdNameTable {
  private int idTreeNo = 0;
  private int nameTreeNo = 1;

  public SimpleIndexController store;

  public IdNameTable(Datastore2 store) {
    String[] props = {"IID", "NID", "R1", "R2", "FL", "RP"};

    long indexId = 5;

    String[] parent_ids_id = {"IID"};
    String[] parent_ids_name = {"NID"};

    short[] pip = PropertyIds.indexOfNames(parent_ids_id, props);
    short[] pip2 = PropertyIds.indexOfNames(parent_ids_name, props);

    IndexColumn[] cols = {
      new IndexColumn(0, pip, 0, -1, (byte) -1),
      new IndexColumn(1, pip2, 0, -1, (byte) -1),
    };

    IndexSet is1 = new IndexSet(cols);
    IndexDataBuilder idb = new IndexDataBuilder(props, is1);

    PageAccessor heap = store.tableStore.getRootBucket();

    // A result of -1 skips the matching setValue call, so that tree gets no position from here.
    long p1 = heap.pointerTable.allocatePointer(128L);
    long p2 = heap.pointerTable.allocatePointer(136L);

    if (p1 != -1) idb.setValue(idTreeNo, p1);
    if (p2 != -1) idb.setValue(nameTreeNo, p2);

    this.store = new SimpleIndexController(store, indexId, idb, (byte) 7);

    // Done after the controller is built, because the trees are reached through it.
    this.store.indexSet.indexes.indexes[idTreeNo].setLazyValues(true);
    this.store.indexSet.indexes.indexes[nameTreeNo].setLazyValues(true);
  }

  public IndexQuery getIdTree() {
    // The lock covers only the array read; the returned tree is used afterwards without it unless
    // the caller already holds the lock.
    synchronized (store) {
      return store.indexSet.indexes.indexes[idTreeNo];
    }
  }

  public IndexQuery getNameTree() {
    synchronized (store) {
      return store.indexSet.indexes.indexes[nameTreeNo];
    }
  }

  public void save(Entity index_record) {
    synchronized (store) {
      store.updateKey(index_record);
    }
  }

  public Entity getById(long id) {
    Entity entry;

    synchronized (store) {
      IndexQuery ti = getIdTree();
      // Uses the single property-value key shape, the same one removeByName builds for the id
      // tree.
      IdxKey ik = IndexKeys.fromPrimitiveIdKey(id);
      entry = store.findEntity(ik, ti);
    }

    return entry;
  }

  public Entity getByName(String name) {
    Entity entry;
    synchronized (store) {
      IdxKey ik = IndexKeys.fromNameValue(name);
      entry = store.findEntity(ik, getNameTree());
    }

    return entry;
  }

  public Entity removeByName(String name) {
    Entity entry;

    synchronized (store) {
      IdxKey ik = IndexKeys.fromNameValue(name);

      entry = store.findEntity(ik, getNameTree());

      // Returns null without touching either tree when the name is absent.
      if (entry == null) return null;

      // The row is decoded to learn its node id, which is the key needed to remove it from the id
      // tree.
      NodeRecord node = NodeRecord.fromEntity(entry);

      IdxKey key2 = IndexKeys.fromPrimitiveIdKey(node.nodeId);

      // Both removals run inside one lock, so no other locked caller can see the row in one tree
      // but not the other.
      getIdTree().remove(key2);
      getNameTree().remove(ik);

      store.flush();
    }

    return entry;
  }

  public IndexEntry toEntryByName(String name) {
    synchronized (store) {
      // getByName takes the same lock again, which Java allows because monitors are reentrant.
      Entity entry = getByName(name);

      if (entry == null) return null;

      NodeRecord rc = null;

      rc = NodeRecord.fromEntity(entry);

      String[] parent_ids = {rc.nodeName};
      long parent_id = rc.nodeId;
      long tree_id = rc.nodeId;
      int indexType = IndexTree.NONE;
      int permission = -1;
      byte idx_type = IndexTree.READY;
      long treeId = rc.rootPos;

      // The column's tree id is the node id cast to int, which keeps only its low 32 bits; it has
      // no parent ids, is marked READY and its root is the row's rootPos.
      IndexColumn ie2 = new IndexColumn((int) tree_id, null, indexType, treeId, idx_type);

      IndexSettings tset = new IndexSettings();
      // The packed flags value is split into five settings; rootId comes from parentRef rather
      // than from rootPos.
      tset.fanout = NodeRecord.decodeField1(rc.flags);
      tset.height = NodeRecord.decodeField2(rc.flags);
      tset.nodeSize = NodeRecord.decodeField3(rc.flags);
      tset.depth = NodeRecord.decodeField4(rc.flags);
      tset.flags = NodeRecord.decodeField0(rc.flags);
      tset.rootId = rc.parentRef;

      IndexEntry ie = new IndexEntry(parent_id, ie2, tset);
      return ie;
    }
  }

  public ArrayList<String> getIndexNames() {
    ArrayList<String> al = new ArrayList<String>();

    synchronized (store) {
      IndexQuery ti = getIdTree();
      // Uses scanAll rather than scanAllKeys; each element is cast to IdxKey and its row's NID is
      // collected, so names come out in the cursor's order.
      KeyCursor ki = ti.scanAll();

      while (ki.hasNext()) {
        IdxKey ik = (IdxKey) ki.next();
        Entity entry = store.findEntity(ik, getIdTree());
        al.add((String) entry.get_property("NID"));
      }
    }
    return al;
  }
}
