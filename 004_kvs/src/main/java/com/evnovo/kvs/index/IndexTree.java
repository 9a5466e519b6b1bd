/*
 * Stores the tree-definition rows (TREE_ID, PNID, IDX_PERM, STATE, IDX_ROOT) of one index set in a
 * controller with a single tree keyed on TREE_ID. load scans every row of that tree, turns each
 * into an IndexColumn and returns them as an IndexDataHolder along with the largest tree id seen.
 * The constants list the states a column can be in, and STATE_NAMES turns a state value into its
 * name.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.records.TreeRecord;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class IndexTree {
  //idx states
  public static final int NONE = 0;
  private static final int EXCLUDED = 1;
  public static final byte EXCLUDED_STATE = (byte) 1;
  public static final byte BUILDING = (byte) 2;
  public static final byte READY = (byte) 3;
  public static final byte ERROR = (byte) 4;
  /**
   * Indexed by state value, e.g. READY (3) gives STATE_NAMES[3], "READY".
   */
  public static final String[] STATE_NAMES = {"NONE", "EXCLUDED", "BUILDING", "READY", "ERROR"};
  public static final int LIMIT = 1000;

  public SimpleIndexController store;
  private final long treeId;
  private IndexColumn[] indexSet = null;

  public IndexTree(Datastore2 store, long treeId, long rootTreeId, long ref4) {
    this.treeId = treeId;

    String[] props = {"TREE_ID", "PNID", "IDX_PERM", "STATE", "IDX_ROOT"};

    String[] parent_ids_id = {"TREE_ID"};
    short[] pip = PropertyIds.indexOfNames(parent_ids_id, props);

    IndexColumn[] cols = {
      new IndexColumn(0, pip, 0, rootTreeId, (byte) -1),
    };

    IndexSet is1 = new IndexSet(cols);
    // Wraps the same column array, not a copy, so both sets share it.
    IndexSet nis = new IndexSet(is1.indexes);
    IndexDataBuilder idb = new IndexDataBuilder(props, nis);

    // The column already holds rootTreeId; the builder is given it only when it is a real position
    // rather than -1.
    if (rootTreeId != -1) idb.setValue(0, rootTreeId);

    // The set's tree id doubles as the controller's index id.
    this.store = new SimpleIndexController(store, treeId, idb, (byte) 3);

    this.store.indexSet.indexes.indexes[0].setLazyValues(true);
  }

  //idx tree id
  public long getTreeId() {
    return treeId;
  }

  public IndexQuery getTree() {
    IndexQuery ti;

    synchronized (store) {
      ti = store.indexSet.indexes.indexes[0];
    }

    return ti;
  }

  public void save(Entity row) {
    synchronized (store) {
      store.updateKey(row);
    }
  }

  public Entity getById(long id) {
    Entity entry;

    synchronized (store) {
      IndexQuery ti = getTree();
      // Uses the id-kind-parent key shape, unlike the property-value keys the other tables use for
      // id lookups.
      IdxKey ik = IndexKeys.fromPrimitiveIdAlt(id);
      entry = store.findEntity(ik, ti);
    }

    return entry;
  }

  public IndexDataHolder load() {
    return buildIndexSet();
  }

  //load store indexes to RAM
  private IndexDataHolder buildIndexSet() {
    synchronized (store) {
      // Starts at -1, so an empty tree yields maxTreeId -1; rows with tree ids 0, 3 and 2 yield 3.
      int max_tree_id = -1;

      ArrayList<IndexColumn> al = new ArrayList<IndexColumn>();

      //load to ram
      {
        IndexQuery ti = getTree();

        KeyCursor ki = ti.scanAllKeys();
        while (ki.hasNext()) {
          IdxKey dpk = (IdxKey) ki.next();
          Entity entry = store.findEntity(dpk, ti);
          TreeRecord tr = TreeRecord.fromEntity(entry);

          IndexColumn ie = new IndexColumn(tr.treeId, tr.parentIds, tr.permission, tr.indexRoot, tr.state);

          if (ie.treeId > max_tree_id)
            max_tree_id = ie.treeId;

          al.add(ie);
        }
      }

      // Columns keep the cursor's order; IndexSet.indexOfTreeId needs them ascending by tree id.
      IndexColumn[] indexes = al.toArray(  new IndexColumn[  al.size()  ]  );

      IndexDataHolder idh = new IndexDataHolder( this.treeId, new IndexSet(indexes) );
      idh.maxTreeId = max_tree_id;
      return idh;
    }
  }
}
