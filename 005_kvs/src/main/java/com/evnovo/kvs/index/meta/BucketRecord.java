/*
 * Converts a bucket's id, name, type byte and a reserved long to and from an Entity whose
 * properties are BID, BN, BT and R1.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.store.Entity;

public final class BucketRecord
{
  public long    id;
  public String  name;
  public byte    type = 0;
  long    reserved1;
  public Entity  entity;
  
  public BucketRecord(final Entity entity) throws DataStoreException
  {
    // Each property must be present with the matching boxed type; a missing one makes unboxing
    // throw NullPointerException and a wrong type a ClassCastException.
    this.id = (Long) entity
        .get_property_value("BID");
    this.name = (String) entity.get_property_value("BN");
    this.type = (Byte) entity
        .get_property_value("BT");
    this.reserved1 = (Long) entity
        .get_property_value("R1");

  }
  
  public BucketRecord(final long id, final String name)
  {
    // reserved1 stays 0 and entity stays null until toEntity is called.
    this.id = id;
    this.name = name;
    this.type = 0;
  }
  
  public final void toEntity()
  {
    // Each call replaces entity with a new one keyed by id.
    entity = new Entity(id);
    entity.set_property("BID", Long.valueOf(id));
    entity.set_property("BN", name);
    entity.set_property("BT", Byte.valueOf(type));
    entity.set_property("R1", Long.valueOf(reserved1));
  }
}
