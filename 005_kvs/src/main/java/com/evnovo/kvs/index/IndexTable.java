/*
 * Stores index records keyed by numeric IID and by name NID in one InsertIndex, with roots
 * restored from two pointer-store slots of the bucket. The find methods return the raw Entity, or
 * null when nothing matches. removeByName deletes both index entries for a name and commits.
 * toKeyValue decodes a record's packed flags into a PropertyDef paired with its id. Each method
 * after the constructor holds the tree's monitor.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.ds.index.InsertIndex;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.index.meta.IndexRecord;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.kv.cursor.IndexEntry;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class IndexTable {

  private int iidIndex = 0;
  private int nidIndex = 1;

  public InsertIndex tree;
  public BucketContext dataStore;

  public IndexTable(Datastore2 store, BucketContext dataStore) throws DataStoreException, IOException 
  {
    this.dataStore = dataStore;
    PropertyDef [] k1v3 = new PropertyDef[2];
    String [] iid = {"IID"};
  
    k1v3[iidIndex] = new PropertyDef(iidIndex, iid, -1L, (byte) -1);
    String [] nid = {"NID"};
  
    k1v3[nidIndex] = new PropertyDef(nidIndex, nid, -1L, (byte) -1);
    
    PropDefArray def = new PropDefArray(k1v3);
    
    // Only IID and NID are indexed; the remaining columns are stored with each record.
    String [] columns = { "IID", 
        "NID", 
        "R1", 
        "R2", 
        "FL", 
        "RP" };
    IndexDefinition iiIndexDef = new IndexDefinition(columns, def);
  
    // -1 in either slot leaves that index's offset unset.
    long indexesIdIndexRoot = dataStore.pointerStore.readValue(128L);
    long indexesNidIndexRoot = dataStore.pointerStore.readValue(136L);
  
    if (indexesIdIndexRoot != -1)
      iiIndexDef.setOffset(iidIndex, indexesIdIndexRoot);
    if (indexesNidIndexRoot != -1)
      iiIndexDef.setOffset(nidIndex, indexesNidIndexRoot);
      
    this.tree = new InsertIndex(store, dataStore, null, 9223372036854775802L, iiIndexDef, (byte) 7);
    tree.controller.cursors[iidIndex].enableLazy();
    tree.controller.cursors[nidIndex].enableLazy();
  
  }

  public final IndexCursor getIidIndex() {
    synchronized (tree) {
      return tree.controller.cursors[iidIndex];
    }
  }

  public final IndexCursor getNidIndex() {
    synchronized (tree) {
      return tree.controller.cursors[nidIndex];
    }
  }

  public final void putEntity(Entity index) throws DataStoreException {
    synchronized (tree) {
      tree.insert(index);
    }
  }

  public final Entity findByName(String name) throws DataStoreException {
    synchronized (tree) {
      IdxKey idxKey = IdxKeys.forPropertyName(name);
      Entity entity = tree.lookup(idxKey, getNidIndex());
      return entity;
    }
  }

  public final Entity findById(long id) throws DataStoreException {
    synchronized (tree) {
      IndexCursor iids_cursor = getIidIndex();
      IdxKey idxKey = IdxKeys.forPropertyLong(id);
      Entity entity = tree.lookup(idxKey, iids_cursor);
      return entity;
    }
  }

  /**
   * The name lookup comes first because the IID entry is keyed by the record's id; an unknown name
   * returns null and changes nothing.
   */
  public final Entity removeByName(String name) throws DataStoreException {
    synchronized (tree) {
      IdxKey idxKey = IdxKeys.forPropertyName(name);
      Entity entity = tree.lookup(idxKey, getNidIndex());
      if (entity == null)
        return null;
      IndexRecord col = new IndexRecord(entity);
      IdxKey idxKey2 = IdxKeys.forPropertyLong(col.id);
      try
      {
        // Both entries are removed before the commit; an IOException here becomes
        // UncheckedIOException rather than DataStoreException.
        getIidIndex().remove(idxKey2);
        getNidIndex().remove(idxKey);
        tree.commit();
      } catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
      return entity;
    }
  }

  public final IndexEntry toKeyValue(String name) throws DataStoreException {
    synchronized (tree) {
      Entity entity = findByName(name);
      if (entity == null)
        return null;
      else
      {
        IndexRecord col = new IndexRecord(entity);
        String [] pnames = new String[1];
        pnames[0] = col.name;
        long id = col.id;
        // The record's id serves both as the PropertyDef index and as the entry key; the single
        // name comes from the record, and the kind is fixed at 2.
        PropertyDef propDef = new PropertyDef((int) id, pnames, col.rootPtr, (byte) 2);
        // order, count, limit, height and slot are all unpacked from the one flags value, and
        // rootId is taken from reserved1.
        propDef.order = IndexRecord.decodeSecond(col.flags);
        propDef.count = IndexRecord.decodeThird(col.flags);
        propDef.limit = IndexRecord.decodeFourth(col.flags);
        propDef.height = IndexRecord.decodeHigh(col.flags);
        propDef.slot = IndexRecord.decodeFirst(col.flags);
        propDef.rootId = col.reserved1;
        IndexEntry kv = new IndexEntry(id, propDef);
        return kv;
      }
     
    }

  }

}
