/*
 * Bundles what every index of one entity kind needs: the store, the partition, the index metadata,
 * the property-name registry and an EntityLoader bound to that partition. Builders, index sets and
 * controllers all read through one shared instance, so their trees and keys follow the same
 * metadata.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.index.meta.IndexMeta;

import java.util.HashMap;

public class IndexContext
{
  public boolean changed = false;

  private Datastore2 store;
  private PageAccessor partition;
  public IndexMeta indexMeta;
  public NameRegistry propertyNames;
  public EntityLoader entityLoader;

  public HashMap<Long, Record> cache = new HashMap<Long, Record>();

  public IndexContext(Datastore2 store, PageAccessor partition, IndexMeta index, NameRegistry names)
  {
    this.store = store;
    this.partition = partition;
    this.indexMeta = index;
    this.propertyNames = names;
    this.entityLoader = new EntityLoader(partition);
  }

  public PageAccessor getPartition()
  {
    return this.partition;
  }

  public Datastore2 getStore()
  {
    return this.store;
  }

  public IndexMeta getIndexMeta()
  {
    return this.indexMeta;
  }

  /**
   * Returns the slot that the metadata maps position i to; IndexSet.getIndexAt uses it directly as
   * an array index.
   */
  public int getIndexFlags(int i)
  {
    return this.indexMeta.indexAt(i);
  }

  private long getCounter()
  {
    return this.indexMeta.getId();
  }

  public int getPropertyId(String name)
  {
    return this.propertyNames.lookupId(name);
  }

  public IndexColumn getIndexEntry(int i)
  {
    IndexColumn col = this.indexMeta.getColumn(i);
    return col;
  }

  /**
   * Every other state value, 0 included, counts as maintained. Builders use this to leave slots
   * null, and the key loops use it to skip them.
   */
  public boolean isIndexed(int i)
  {
    IndexColumn col = this.indexMeta.getColumn(i);
    byte state = col.state;

    // states 1 and 4 are not maintained
    if (state == 1 || state == 4)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

}
