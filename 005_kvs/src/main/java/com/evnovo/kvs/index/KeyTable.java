/*
 * Opens the key table, an InsertIndex in the root bucket whose entities carry KEY_STR, KEY_ID and
 * INDEX_ID, with one cursor over each of the first two. The constructor restores each tree's root
 * from the root bucket's pointer store when one has been written, builds the table, then switches
 * both cursors to lazy mode. Lookups lock on the table, and findRecord wraps findEntity's result
 * in a KeyRecord.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.InsertIndex;
import com.evnovo.kvs.index.meta.KeyRecord;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

public final class KeyTable
{
  public InsertIndex  table;
  /**
   * These slot numbers index both the descriptor array and controller.cursors, so the two must
   * stay in step.
   */
  private int keyStrSlot = 0;
  private int keyIdSlot  = 1;
  
  public KeyTable(Datastore2 datastore) throws DataStoreException,
      IOException
  {
    String tableName = "KEY_TABLE";
    String[] nameIndex = new String[]
    { "KEY_STR" };
    String[] tblIndex = new String[]
    { "KEY_ID" };
    // Only KEY_STR and KEY_ID get a descriptor, so INDEX_ID is stored as a column but has no
    // cursor.
    PropertyDef propDescs[] = new PropertyDef[2];
    propDescs[keyStrSlot] = new PropertyDef(keyStrSlot, nameIndex,
        -1L, (byte) -1);
    propDescs[keyIdSlot] = new PropertyDef(keyIdSlot, tblIndex,
        -1L, (byte) -1);
    
    BucketContext primaryBucketCxt = datastore.contextManager.rootBucket;
    
    String[] colNames = new String[]
    { "KEY_STR", "KEY_ID", "INDEX_ID" };
    PropDefArray propDefs = new PropDefArray(propDescs);
    IndexDefinition idxDefn = new IndexDefinition(colNames, propDefs);
    
    // stored tree roots; -1 means the tree has not been written yet
    long nameRoot = primaryBucketCxt.pointerStore
        .readValue(88L);
    
    long tblRoot = primaryBucketCxt.pointerStore
        .readValue(96L);
    
    // When a stored root is -1 the offset is not set and the slot keeps the IndexDefinition
    // default.
    if (nameRoot != -1L)
      idxDefn.setOffset(keyStrSlot, nameRoot);
    if (tblRoot != -1L) idxDefn.setOffset(keyIdSlot,
        tblRoot);
    
    // The numeric id and the byte flag passed here differ from those NameTable passes when it
    // builds its table the same way.
    this.table = new InsertIndex(datastore, primaryBucketCxt, tableName,
        9223372036854775804L, idxDefn, (byte) 1);
    
    this.table.controller.cursors[keyStrSlot].enableLazy();
    this.table.controller.cursors[keyIdSlot].enableLazy();
  }
  
  public final IndexCursor getStrIndex()
  {
    return table.controller.cursors[keyStrSlot];
  }
  
  public final IndexCursor getIdIndex()
  {
    return table.controller.cursors[keyIdSlot];
  }
  
  public final Entity findEntity(String keyStr) throws DataStoreException
  {
    synchronized (table)
    {
      // IdxKeys.forLookup builds the search key from the string; NameTable builds its name keys
      // with IdxKeys.forName instead.
      IdxKey nameKey = IdxKeys.forLookup(keyStr);
      
      Entity entity = table.lookup(nameKey, getStrIndex());
      return entity;
    }
  }
  
  public final KeyRecord findRecord(String keyStr) throws DataStoreException
  {
    synchronized (table)
    {
      // findEntity takes the same lock again; Java monitors are reentrant, so the nested block
      // does not block. A null lookup result gives a null record.
      Entity entity = findEntity(keyStr);
      KeyRecord record = null;
      if (entity != null)
      {
        record = new KeyRecord(entity);
      }
      
      return record;
    }
  }
  
}
