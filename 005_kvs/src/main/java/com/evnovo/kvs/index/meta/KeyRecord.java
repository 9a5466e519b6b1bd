/*
 * Carries one key-table row, a key string with its numeric id and index id, built either from
 * values or from an entity with KEY_STR, KEY_ID and INDEX_ID properties.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.store.Entity;

public final class KeyRecord
{
  public String  keyStr;
  public long    keyId;
  public Entity entity;
  /**
   * Stays -1 unless read from an entity; IndexRegistry.createKeyEntity stores it unchanged.
   */
  public long    indexId = -1L;
  
  public KeyRecord(final String keyStr, final long keyId)
  {
    this.keyStr = keyStr;
    this.keyId = keyId;
  }
  
  public KeyRecord(final Entity entity) throws DataStoreException
  {
    this.entity = entity;
      this.keyStr = (String) entity.get_property_value("KEY_STR");
      // KEY_ID and INDEX_ID must be non-null Longs, or unboxing throws.
      this.keyId = (Long) entity.get_property_value("KEY_ID");
      this.indexId = (Long) entity.get_property_value("INDEX_ID");
  }
  
}
