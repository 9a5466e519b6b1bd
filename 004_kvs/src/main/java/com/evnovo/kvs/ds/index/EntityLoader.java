/*
 * Maps between entity ids and stored entities for one PageAccessor. Reads go from id to pointer to
 * entity. Writes store the entity in the datastore and turn the returned pointer into the value
 * the partition maps it to.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.store.Entity;

public class EntityLoader
{
  private PageAccessor partition;

  public EntityLoader(PageAccessor partition)
  {
    this.partition = partition;
  }

  public Entity loadEntity(long id, NameRegistry names)
  {
    long p = partition.pointerFor(id);
    return partition.datastore.readEntity(p, names);
  }

  protected long getIndexPtr(Entity entity, NameRegistry names)
  {
    long ptr = partition.datastore.writeEntity(entity, names);
    return partition.indexFor(ptr);
  }

  /**
   * Writes the entity again and returns the partition's rangeCount of the new and the old pointer,
   * which the update path then uses as the entity's new pointer.
   */
  protected long getUpdatedPtr(Entity entity, NameRegistry names, long old_ptr)
  {
    long ptr = partition.datastore.writeEntity(entity, names);
    return partition.rangeCount(ptr, old_ptr);
  }

}
