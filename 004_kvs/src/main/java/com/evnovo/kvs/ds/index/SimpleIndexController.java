/*
 * Variant of IndexController for a table whose index metadata also serves as its name registry,
 * built over the store's root bucket without a cache. Trees are keyed by the id passed to the
 * constructor instead of the metadata id. updateKey is its only write path: in one call it stores
 * the entity, builds a key for each maintained index, inserts the keys and flushes.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.IndexRecord;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.index.IndexKeys;
import com.evnovo.kvs.index.meta.IndexMeta;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.Key;

public class SimpleIndexController
{
  public IndexSet indexSet;
  /**
   * The id passed to the constructor, used as the second part of each tree key.
   */
  private long ptr = -1;
  private byte indexType = (byte) 0xff;



  public SimpleIndexController(Datastore2 store, long id, IndexDataBuilder columns, byte indexType)
  {
    this.ptr = id;
    this.indexType = indexType;

    PageAccessor partition = store.tableStore.getRootBucket();

    // columns is passed as both the index metadata and the name registry, so property ids come
    // from the same object that defines the indexes.
    IndexContext c = new IndexContext(store, partition, columns, columns);
    this.indexSet = new IndexSet(c);

    PlainIndexBuilder builder = new PlainIndexBuilder(this);
    // PlainIndexBuilder calls createMeta, which reads indexSet.context, so indexSet must be
    // assigned first.
    this.indexSet.indexes.indexes = builder.buildAll(c);

    if (this.indexSet.indexes.indexes.length == 0)
    {
      throw new RuntimeException("(idx_controller.idx.length == 0)");
    }
  }

  public Datastore2 getStore()
  {
    return this.indexSet.context.getStore();
  }

  public long getPtr()
  {
    return this.ptr;
  }

  public IndexMeta head()
  {
    return this.indexSet.context.getIndexMeta();
  }

  private byte getIndexType()
  {
    return this.indexType;
  }



  private boolean isValidIndexType()
  {
    if (this.indexType == 0x6 || this.indexType == 0x5 || this.indexType == 0x8)
    {
      return true;
    }
    return false;
  }

  public ByteLongIntKey createMeta(int index)
  {
    byte i = this.getIndexType();
    long s = this.getPtr();
    int p = this.indexSet.context.getIndexEntry(index).treeId;

    ByteLongIntKey x = new ByteLongIntKey(i, s, p);
    return x;
  }

  private Entity getEntity(Key k, IndexQuery idx) throws EntityNotFoundException
  {
    return this.indexSet.getEntity(k, idx);
  }

  public Entity findEntity(IdxKey ik, IndexQuery idx)
  {
    return this.indexSet.findEntity(ik, idx);
  }

  public IndexRecord updateKey(Entity e)
  {
    IdxKey ik = IndexKeys.fromEntity(e);
    // The default-index probe runs before the entity is written. applyKeys then sees dirty as
    // false, so it only replaces keys and removes none.
    this.indexSet.getDefault().put((AKey) ik);

    IndexRecord rec = this.prepareInsert(e);
    this.indexSet.applyKeys(rec.dirty, rec.inKeys, rec.outKeys, rec.flags);
    // The flush runs on every call, so each updateKey reaches the key allocator before it returns.
    this.flush();

    return rec;
  }

  public void flush()
  {
    this.getStore().keyAllocator.flush(this.indexSet);
  }

  private IndexRecord prepareInsert(Entity entity)
  {
    long e_ptr = this.indexSet.context.entityLoader.getIndexPtr(entity, this.indexSet.context.propertyNames);

    // The entity has already been written when this check runs, so a key without a name id throws
    // after the write has been done.
    if (entity.get_key().get_name_id() == null)
    {
      throw new RuntimeException("entity.get_key().get_name_id()");
    }

    IdxKey[] keys = this.indexSet.buildKeys(entity, e_ptr);

    IndexRecord rec = new IndexRecord();
    rec.dirty = false;
    rec.outKeys = keys;

    return rec;
  }



}
