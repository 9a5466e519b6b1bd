/*
 * Opens the property-tree table of one index set, an InsertIndex whose records are keyed by
 * PROP_TREE_ID and by PROP_NAMES, with both roots supplied by the caller. toPropertyIndex scans
 * the tree-id index, turns each record into a PropertyDef, and wraps them in an IndexSetData under
 * this table's id; IndexSetTable.loadIndexes relies on this to build a kind's index view.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.ds.index.InsertIndex;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.index.meta.PropertyTreeRecord;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public final class PropTreeTable {

  public static final String [] STATE_NAMES = new String [] { "NONE", "BUILDING", "READY", "EXCLUDED", "ERROR" };
  
  private long propTreeId;
  public InsertIndex tree;
  BucketContext store;
  private PropertyDef[] cachedDefs = null;

  
  public PropTreeTable(Datastore2 be, BucketContext store, long propTreeId, long root_ptr_prop_tree_id,
      long root_prt_prop_index_names) throws DataStoreException {
    this.store = store;
    this.propTreeId = propTreeId;
    
    PropertyDef [] k1v2_ptr = new PropertyDef[2];
    
    String [] t = { "PROP_TREE_ID" };
    // Each root is stored as its PropertyDef's treeId and is also applied through setOffset below.
    k1v2_ptr[0] = new PropertyDef(0, t, root_ptr_prop_tree_id, (byte) -1);
    
    String [] pnames = { "PROP_NAMES" };
    k1v2_ptr[1] = new PropertyDef(1, pnames, root_prt_prop_index_names, (byte) -1);
    
    PropDefArray propDefs = new PropDefArray(k1v2_ptr);
        
    String [] columns = { "PROP_TREE_ID", 
        "PROP_NAMES", 
        "IDX_PERM", 
        "STATE", 
        "IDX_ROOT" };
    
    // def2 wraps the same PropertyDef array, not a copy.
    PropDefArray def2 = new PropDefArray(propDefs.defs); 
    
    IndexDefinition propTreesIndexDef = new IndexDefinition(columns, def2);
    
    // -1 means no saved root, and that index's offset is then left unset.
    if (root_ptr_prop_tree_id != -1)
      propTreesIndexDef.setOffset(0, root_ptr_prop_tree_id);
    if (root_prt_prop_index_names != -1)
      propTreesIndexDef.setOffset(1, root_prt_prop_index_names);
    
    // The id passed in by the caller becomes this InsertIndex's id.
    this.tree = new InsertIndex(be, store, null, propTreeId, propTreesIndexDef, (byte) 3);
    tree.controller.cursors[0].enableLazy();
    tree.controller.cursors[1].enableLazy();
  
  }

  public final IndexCursor getPropTreeIndex() {
    synchronized (tree) {
      return tree.controller.cursors[0];
    }
  }

  public final void putEntity(Entity prop) throws DataStoreException {
    synchronized (tree) {
      tree.insert(prop);
    }
  }

  public final Entity findByTreeId(long prop_id) throws DataStoreException {
    synchronized (tree) {
      IndexCursor prop_tree_cursor = getPropTreeIndex();
      IdxKey idxKey = IdxKeys.forLong(prop_id);
      Entity entity = tree.lookup(idxKey, prop_tree_cursor);
      return entity;
    }
  }

  public final IndexCursor getPropNamesIndex() {
    return tree.controller.cursors[1];
  }

  /**
   * Each call rescans the tree; no result is cached between calls.
   */
  public final IndexSetData toPropertyIndex() throws DataStoreException {
    synchronized (tree) {
      PropertyDef[] props_array = readDefs();
      PropDefArray propDefs = new PropDefArray(props_array);
      IndexSetData propView =  new IndexSetData(propTreeId, propDefs);
      return propView;
    }
  }

  private PropertyDef[] readDefs() throws DataStoreException 
  {
    synchronized (tree) {
      ArrayList<PropertyTreeRecord> array = new ArrayList<PropertyTreeRecord>();
      IndexCursor pts_cursor = getPropTreeIndex();
      // Records are gathered in the tree-id index's scan order, and each key is looked up again to
      // get its full record.
      Cursor scan_cursor = pts_cursor.newScanCursor();
      while (scan_cursor.hasNext())
      {
        IdxKey idxKey = (IdxKey) scan_cursor.next();
        Entity propertyTree = tree.lookup(idxKey, pts_cursor);
        PropertyTreeRecord ps = new PropertyTreeRecord(propertyTree);
        array.add(ps);
      }
      PropertyDef [] indexes = new PropertyDef[array.size()];
      // Each record becomes a PropertyDef whose index is its tree id; for example, tree id 4,
      // names [a, b], root r and state 2 give PropertyDef(4, [a, b], r, 2). PropDefArray's binary
      // search needs these ids to be in ascending order.
      for (int i = 0; i < array.size(); i++) {
        PropertyTreeRecord ps = (PropertyTreeRecord) array.get(i);
        int position = ps.treeId;
        indexes[i] = new PropertyDef(position, ps.propNames, ps.indexRoot, ps.state);
      }
      return indexes;
    }
  }

}
