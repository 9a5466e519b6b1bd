/*
 * Shared entity lookup for index sets. A key is probed with put on the given IndexQuery, and a
 * positive pointer left in the key is loaded through the context's EntityLoader.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.index.IndexKeys;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.Key;

public class IndexSetBase
{
  public IndexContext context;

  public IndexSetBase(IndexContext context)
  {
    this.context = context;
  }

  /**
   * Throws EntityNotFoundException when the probe leaves a pointer of 0 or less.
   */
  public Entity getEntity(Key k, IndexQuery idx) throws EntityNotFoundException
  {
    IdxKey ik = IndexKeys.fromKey(k);
    idx.put((AKey) ik);

    if (ik.ptr_entity > 0)
    {
      Entity e = this.context.entityLoader.loadEntity(ik.ptr_entity, this.context.propertyNames);
      return e;
    }
    else
    {
      throw new EntityNotFoundException("entity not found, ik.ptr_entity: " + ik.ptr_entity);
    }
  }

  /**
   * Uses the same probe as getEntity but returns null instead of throwing.
   */
  public Entity findEntity(IdxKey ik, IndexQuery idx)
  {
    Entity e = null;
    idx.put((AKey) ik);

    if (ik.ptr_entity > 0)
    {
      e = this.context.entityLoader.loadEntity(ik.ptr_entity, this.context.propertyNames);
    }

    return e;
  }

}
