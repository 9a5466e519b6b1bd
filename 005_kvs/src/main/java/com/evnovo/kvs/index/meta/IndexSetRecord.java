/*
 * Holds an index set's id, key id, kind id, index type, two reserved longs and two root values,
 * and maps them to and from an Entity. The reading constructor takes every property toEntity
 * writes except R1 and R2. toEntity builds a fresh entity keyed by indexSetId.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.store.Entity;

public final class IndexSetRecord
{
  public Entity entity;
  
  /**
   * -1 marks a field that has not been assigned.
   */
  public long    indexSetId      = -1;
  public long    keyId           = -1;
  public long    kindId          = -1;
  public byte    indexType       = -1;
  public long    reserved1       = -1;
  public long    reserved2       = -1;
  public long    rootPtrTreeId   = -1;
  public long    rootPnames      = -1;
  
  public IndexSetRecord(final Entity entity) throws DataStoreException
  {
    this.entity = entity;
    // Each property read must be present with its boxed type, a Long or a Byte for INDEX_TYPE, or
    // unboxing or the cast throws; R1 and R2 are not read, so reserved1 and reserved2 keep -1.
    this.indexSetId = (Long) entity
        .get_property_value("IDX_SET_ID");
    this.keyId = ((Long) entity
        .get_property_value("KEY_ID")).longValue();
    this.kindId = ((Long) entity.get_property_value("KIND_ID")).longValue();
    this.indexType = (Byte) entity.get_property_value("INDEX_TYPE");
    this.rootPtrTreeId = ((Long) entity
        .get_property_value("ROOT_PTR_INDEX_SET_TREE_ID")).longValue();
    this.rootPnames = ((Long)entity
        .get_property_value("ROOT_ROOT_PTR_INDEX_SET_PNAMES")).longValue();
  }
  
  public IndexSetRecord(final long  indexSetId, final long keyId,
      final long kindId, final byte indexType, final long rootPtrTreeId,
      final long rootPnames)
  {
    // entity stays null and both reserved fields stay -1 until toEntity runs.
    this.indexSetId = indexSetId;
    this.keyId = keyId;
    this.kindId = kindId;
    this.indexType = indexType;
    this.rootPtrTreeId = rootPtrTreeId;
    this.rootPnames = rootPnames;
  }
  
  public final void toEntity()
  {
    // This replaces any previous entity; the property names match the ones the reading constructor
    // uses, plus R1 and R2.
    entity = new Entity(indexSetId);
    entity.set_property("IDX_SET_ID", Long.valueOf(indexSetId));
    entity.set_property("KEY_ID", Long.valueOf(keyId));
    entity.set_property("KIND_ID", Long.valueOf(kindId));
    entity.set_property("INDEX_TYPE", Byte.valueOf(indexType));
    entity.set_property("R1", Long.valueOf(reserved1));
    entity.set_property("R2", Long.valueOf(reserved2));
    entity.set_property("ROOT_PTR_INDEX_SET_TREE_ID", Long.valueOf(rootPtrTreeId));
    entity.set_property("ROOT_ROOT_PTR_INDEX_SET_PNAMES", Long.valueOf(rootPnames));

  }
  
}
