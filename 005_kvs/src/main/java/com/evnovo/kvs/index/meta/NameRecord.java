/*
 * Reads a ROOT-table row's NAME_ID, TBL_ID and INDEX_ID from an entity, as NameTable.findRecord
 * does after a name lookup.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.store.Entity;

public final class NameRecord
{
  public String nameId;
  public long   tblId;
  public Entity entity;
  public long   indexId = -1;
  
  public NameRecord(final Entity entity) throws DataStoreException
  {
    this.entity = entity;
    this.nameId = (String) entity.get_property_value("NAME_ID");
    // TBL_ID and INDEX_ID must be non-null Longs, or unboxing throws.
    this.tblId = ((Long) entity
        .get_property_value("TBL_ID")).longValue();
    this.indexId = (Long) entity.get_property_value("INDEX_ID");
  }
  
}
