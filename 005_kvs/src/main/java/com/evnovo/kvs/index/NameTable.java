/*
 * Opens the ROOT table, an InsertIndex in the root bucket whose entities carry NAME_ID, TBL_ID and
 * INDEX_ID, with one cursor over NAME_ID and one over TBL_ID. Construction mirrors KeyTable: it
 * reads the stored roots from the root bucket's pointer store and sets those that are not -1. It
 * then builds the table and makes both cursors lazy. Inserts and lookups each lock on the table,
 * so calls through this class are serialized per table. Lookups go by name through the NAME_ID
 * cursor or by numeric id through the TBL_ID cursor.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.InsertIndex;
import com.evnovo.kvs.index.meta.NameRecord;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;

import java.io.IOException;

public final class NameTable
{
  public InsertIndex     table;
  private Datastore2 store;
  /**
   * These slots index both propDescs and controller.cursors, so they must agree.
   */
  private int        nameSlot = 0;
  private int        tblSlot  = 1;
  
  public NameTable(final Datastore2 store) throws DataStoreException,
      IOException
  {
    this.store = store;
    
    String tableName = "ROOT";
    String[] nameIndex = new String[]
    { "NAME_ID" };
    String[] tblIndex = new String[]
    { "TBL_ID" };
    // Only the two indexed columns get a descriptor; INDEX_ID is carried in each entity but has no
    // cursor.
    PropertyDef propDescs[] = new PropertyDef[2];
    propDescs[nameSlot] = new PropertyDef(nameSlot, nameIndex,
        -1L, (byte) -1);
    propDescs[tblSlot] = new PropertyDef(tblSlot, tblIndex,
        -1L, (byte) -1);
    
    String[] colNames = new String[]
    { "NAME_ID", "TBL_ID", "INDEX_ID" };
    PropDefArray propDefs = new PropDefArray(propDescs);
    IndexDefinition idxDefn = new IndexDefinition(colNames, propDefs);
    
    BucketContext primaryBucketCxt = store.contextManager.rootBucket;
    long idRoot = primaryBucketCxt.pointerStore
        .readValue(64L);
    
    // stored tree roots; -1 means the tree has not been written yet
    long nameRoot = primaryBucketCxt.pointerStore
        .readValue(72L);
    
    long tblRoot = primaryBucketCxt.pointerStore
        .readValue(80L);
    
    // A root of -1 leaves that slot at the IndexDefinition default.
    if (nameRoot != -1L)
      idxDefn.setOffset(nameSlot, nameRoot);
    if (tblRoot != -1L) idxDefn.setOffset(tblSlot, tblRoot);
    
    this.table = new InsertIndex(store, primaryBucketCxt, tableName,
        9223372036854775805L, idxDefn, (byte) 0);
    
    this.table.controller.cursors[nameSlot].enableLazy();
    this.table.controller.cursors[tblSlot].enableLazy();
    
  }
  
  public final IndexCursor getNameIndex()
  {
    return table.controller.cursors[nameSlot];
  }
  
  public final IndexCursor getTblIndex()
  {
    return table.controller.cursors[tblSlot];
  }
  
  public final void putEntity(Entity entity) throws DataStoreException
  {
    // Holding the table lock keeps an insert from running alongside a lookup made through this
    // class.
    synchronized (table)
    {
      table.insert(entity);
    }
  }
  
  public final String lookupName(Long nameId) throws DataStoreException
  {
    synchronized (table)
    {
      IndexCursor idx = getTblIndex();
      // The id becomes a one-value key matched through the TBL_ID cursor, and the NAME_ID column
      // of the match is returned as a String; unboxing nameId means a null argument throws
      // NullPointerException.
      IdxKey key = new IdxKey(new PropertyValue[]
      { new PropertyValue(new Long(nameId.longValue())) });
      Entity next = table.lookup(key, idx);
      
      return (String) next.get_property_value("NAME_ID");
    }
  }
  
  public final Entity findEntity(final String nameId)
      throws DataStoreException
  {
    synchronized (table)
    {
      // Name lookups build their key with IdxKeys.forName and search the NAME_ID cursor.
      IdxKey nameKey = IdxKeys.forName(nameId);
      IndexCursor nameIdx = getNameIndex();
      
      Entity entity = table.lookup(nameKey, nameIdx);
      return entity;
    }
  }
  
  public final NameRecord findRecord(final String nameId)
      throws DataStoreException
  {
    synchronized (table)
    {
      // The nested lock is reentrant; a null entity gives a null record.
      Entity entity = findEntity(nameId);
      NameRecord record = null;
      if (entity != null)
      {
        record = new NameRecord(entity);
      }
      
      return record;
    }
  }
  
}
