/*
 * Keeps bucket records keyed two ways, by numeric BID and by name BN, in one InsertIndex held in
 * the root bucket. The constructor restores each index root from a fixed pointer-store slot when
 * one was recorded, then makes both cursors lazy. findBid resolves a name to its bucket id, while
 * listAll and maxBid scan the BID index and fetch each record; all three lock on tree.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.ds.index.InsertIndex;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.index.meta.BucketRecord;
import com.evnovo.kvs.index2.IndexDefinition;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;

import java.io.IOException;
import java.util.ArrayList;

public final class BlockTable {

  public InsertIndex tree;
  private Datastore2 store;

  /**
   * These are the positions of the two indexes both in the PropertyDef array and in
   * controller.cursors, so the accessors below depend on the same numbering.
   */
  private int bidIndex = 0;
  private int bnIndex = 1;

  public BlockTable(Datastore2 store) throws DataStoreException, IOException 
  {
    this.store = store;
    String [] bid = {"BID"};
    String [] bn = {"BN"};

    PropertyDef [] k1v2 = new PropertyDef[2];
    k1v2[bidIndex] = new PropertyDef(bidIndex, bid, -1L, (byte) -1);
    k1v2[bnIndex] = new PropertyDef(bnIndex, bn, -1L, (byte) -1);
    
    // Only BID and BN are indexed; BT and R1 are plain columns of each record.
    String [] columns = { "BID", 
        "BN", 
        "BT", 
        "R1" };
    
    PropDefArray BlockIndexDefs = new PropDefArray(k1v2);
    IndexDefinition definition = new IndexDefinition(columns, BlockIndexDefs);
        
    BucketContext dataStore = store.contextManager.rootBucket;
    // Each root comes from its own pointer-store slot; -1 means no root was recorded, and that
    // index's offset is then left unset.
    long bidIndexRoot = dataStore.pointerStore.readValue(144L);
    long bnIndexRoot = dataStore.pointerStore.readValue(152L);
    if (bidIndexRoot != -1)
      definition.setOffset(bidIndex, bidIndexRoot);
    if (bnIndexRoot != -1)
      definition.setOffset(bnIndex, bnIndexRoot);
    
    this.tree = new InsertIndex(store, dataStore, null, 9223372036854775806L, definition, (byte) 9);
    tree.controller.cursors[bidIndex].enableLazy();
    tree.controller.cursors[bnIndex].enableLazy();
  }

  public final IndexCursor getBidIndex() {
    return tree.controller.cursors[bidIndex];
  }

  public final IndexCursor getBnIndex() {
    return tree.controller.cursors[bnIndex];
  }

  public final Long findBid(String name) throws DataStoreException {
    synchronized (tree) {
      PropertyValue [] ikeys = new PropertyValue[1];
      // The name is wrapped as a one-value PropertyValue key for the BN index.
      ikeys[0] = new PropertyValue(name);
      IdxKey idxKey = new IdxKey(ikeys);
      Entity entity = tree.lookup(idxKey, getBnIndex());
      // An unknown name gives null rather than an exception.
      if (entity == null) 
        return null;
      return ((Long) entity.get_property_value("BID")).longValue();
    }
  }

  public final ArrayList<BucketRecord> listAll() throws DataStoreException {
    synchronized (tree) {
      ArrayList<BucketRecord> list = new ArrayList<BucketRecord>();
      IndexCursor bids_cursor = getBidIndex();
      // Each key from the BID scan is looked up again to get the full record, so the list follows
      // the index's scan order.
      Cursor scan_cursor = bids_cursor.newScanCursor();
      while (scan_cursor.hasNext())
      {
        IdxKey idxKey = (IdxKey) scan_cursor.next();
        Entity bid = tree.lookup(idxKey, bids_cursor);
        BucketRecord br = new BucketRecord(bid);
        list.add(br);
      }
      return list;
    }
  }

  public final long maxBid() throws DataStoreException {
    synchronized (tree) {
      // The search starts from 2, so with no buckets, or only ids of 2 or less, the result is 2;
      // ids 1, 5 and 3 give 5.
      long max_id = 2L;
      IndexCursor bids_cursor = getBidIndex();
      Cursor scan_cursor = bids_cursor.newScanCursor();
      while (scan_cursor.hasNext())
      {
        IdxKey idxKey = (IdxKey) scan_cursor.next();
        Entity bid = tree.lookup(idxKey, bids_cursor);
        long id = ((Long) bid.get_property_value("BID")).longValue();
        if (id > max_id)
          max_id = id;
      }
      return max_id;
    }
  }

}
