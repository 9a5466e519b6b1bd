/*
 * Keeps the indexes of one entity kind in step with entity writes. The constructor builds an
 * IndexContext and an IndexSet and fills the set through CachedIndexBuilder. prepareChange stores
 * the entity and collects its old and new keys in an IndexRecord. A caller then hands that record
 * to applyChange for the per-index keys and to updateKey for the default index, and flush passes
 * the set to the key allocator. Lookups probe the default index in slot 0 and load the entity by
 * the pointer the probe leaves in the key.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cache.Registry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.IndexRecord;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.ds.stats.PrepareStats;
import com.evnovo.kvs.index.IndexKeys;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.meta.IndexMeta;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;

import java.util.Map;

public class IndexController
{
  public IndexSet indexSet;
  /**
   * The constructor overwrites this value. It becomes the first part of every tree key made by
   * createMeta.
   */
  private byte indexType = (byte) 0xff;

  public IndexController(Datastore2 store, Registry cache, PageAccessor partition, IndexDataHolder indexMeta, NameList names, byte indexType)
  {
    this.indexType = indexType;

    IndexContext c = new IndexContext(store, partition, indexMeta, names);
    this.indexSet = new IndexSet(c);

    CachedIndexBuilder builder = new CachedIndexBuilder(this);
    // The builder calls createMeta back on this controller, and createMeta reads indexSet.context,
    // so indexSet must be assigned before this line.
    this.indexSet.indexes.indexes = builder.buildAll(c, cache);

    // buildAll returns an array as long as the metadata's column count, and the IndexSet
    // constructor has already rejected a count of zero.
    if (this.indexSet.indexes.indexes.length == 0)
    {
      throw new RuntimeException("(idx_controller.idx.length == 0)");
    }
  }

  public Datastore2 getStore()
  {
    return this.indexSet.context.getStore();
  }

  public long getCounter()
  {
    return this.getIndexMeta().getId();
  }

  public IndexMeta getIndexMeta()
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

  /**
   * The tree key is (index type, metadata id, column treeId). For example, type 6, id 42 and
   * treeId 3 give ByteLongIntKey(6, 42, 3), so the columns of one metadata differ only in treeId.
   */
  public ByteLongIntKey createMeta(int index)
  {
    byte i = this.getIndexType();
    long s = this.getCounter();
    int p = this.indexSet.context.getIndexEntry(index).treeId;

    ByteLongIntKey x = new ByteLongIntKey(i, s, p);
    return x;
  }

  public void flush()
  {
    this.getStore().keyAllocator.flush(this.indexSet);
  }

  public void updateKey(IndexRecord rec)
  {
    IdxKey ik = rec.rootKey;

    // A key must carry an entity pointer before it goes into the default index; a pointer of -1 is
    // rejected.
    if (ik.ptr_entity == -1)
    {
      throw new RuntimeException("ik.new_e_ptr == -1");
    }

    IndexQuery idx = this.indexSet.getDefault();
    idx.replace(ik);
  }

  public void removeKey(IdxKey ik)
  {
    if (ik.ptr_entity == -1)
    {
      throw new RuntimeException("ik.new_e_ptr == -1");
    }

    IndexQuery idx = this.indexSet.getDefault();
    idx.remove(ik);
  }

  public void applyChange(IndexRecord rec)
  {
    // prepareInsert leaves inKeys and flags unset, and applyKeys reads them only when dirty is
    // true.
    this.indexSet.applyKeys(rec.dirty, rec.inKeys, rec.outKeys, rec.flags);
  }

  public IdxKey[] findKeys(IdxKey ik)
  {
    long e_ptr = ik.ptr_entity;

    // A pointer of 0 or less leaves nothing to load, so the method returns null rather than an
    // empty array.
    if (e_ptr > 0)
    {
      Entity e = this.indexSet.context.entityLoader.loadEntity(e_ptr, this.indexSet.context.propertyNames);
      IdxKey[] keys = this.indexSet.buildKeys(e, e_ptr);
      return keys;
    }
    else
    {
      return null;
    }
  }

  public Entity getEntity(Key k) throws EntityNotFoundException
  {
    IdxKey ik = IndexKeys.fromKey(k);

    IndexQuery idx = this.indexSet.getDefault();
    // put on the default index serves as the lookup; the entity pointer is read from ik after it
    // returns.
    idx.put((AKey) ik);

    if (ik.ptr_entity > 0)
    {
      Entity e = this.indexSet.context.entityLoader.loadEntity(ik.ptr_entity, this.indexSet.context.propertyNames);
      return e;
    }
    else
    {
      throw new EntityNotFoundException("entity not found, ik.ptr_entity: " + ik.ptr_entity);
    }
  }

  public IndexRecord prepareChange(Entity entity, NameRegistry names)
  {
    IndexRecord rec = null;
    IdxKey ik = IndexKeys.fromEntity(entity);

    // an existing entry in the default index means the entity is updated
    if (this.indexSet.containsKey(ik, this.indexSet.getDefault()))
    {
      // Elapsed nanoseconds for each path accumulate in PrepareStats.
      long s = System.nanoTime();
      rec = this.prepareUpdate(entity, ik.ptr_entity, names);
      PrepareStats.eUpdateCount += (System.nanoTime() - s);
    }
    else
    {
      long s = System.nanoTime();
      rec = this.prepareInsert(entity, names);
      PrepareStats.eInsertCount += (System.nanoTime() - s);
    }

    return rec;
  }

  private IndexRecord prepareInsert(Entity entity, NameRegistry names)
  {
    // The entity is written first because every key built below embeds the returned pointer.
    long e_ptr = this.indexSet.context.entityLoader.getIndexPtr(entity, this.indexSet.context.propertyNames);
    IdxKey[] keys = this.indexSet.buildKeys(entity, e_ptr);

    IndexRecord rec = new IndexRecord();
    rec.dirty = false;
    rec.outKeys = keys;

    // The root key is built fresh from the entity and given the new pointer, so that updateKey can
    // place it in the default index.
    IdxKey ik = IndexKeys.fromEntity(entity);
    ik.ptr_entity = e_ptr;

    rec.rootKey = ik;

    return rec;
  }

  private IndexRecord prepareUpdate(Entity entity, long current_ptr, NameRegistry names)
  {
    Entity oldEntity = this.indexSet.context.entityLoader.loadEntity(current_ptr, this.indexSet.context.propertyNames);
    // Only the ids of properties present in the incoming entity are recorded. applyKeys removes an
    // old key only from indexes that cover one of these ids.
    short[] keyFlags = PropertyIds.namesToPnids(entity.pc.prop_list.keySet(), names);
    // The old keys must be built before the merge, because mergeProperties modifies oldEntity in
    // place and returns that same object.
    IdxKey[] oldKeys = this.indexSet.buildKeys(oldEntity, current_ptr);

    Entity newEntity = this.mergeProperties(oldEntity, entity);
    // getUpdatedPtr writes the merged entity and derives the new pointer from both the new write
    // and current_ptr.
    long new_ptr = this.indexSet.context.entityLoader.getUpdatedPtr(newEntity, this.indexSet.context.propertyNames, current_ptr);
    IdxKey[] newKeys = this.indexSet.buildKeys(newEntity, new_ptr);

    IndexRecord rec = new IndexRecord();
    rec.flags = keyFlags;
    rec.dirty = true;
    rec.outKeys = newKeys;
    rec.inKeys = oldKeys;

    IdxKey ik = IndexKeys.fromEntity(newEntity);
    ik.ptr_entity = new_ptr;

    rec.rootKey = ik;

    return rec;
  }

  /**
   * Copies each property of from onto to, passing each value through the partition codec's
   * getValue. Properties found only in to are kept, and to is returned as the merged entity.
   */
  private Entity mergeProperties(Entity to, Entity from)
  {
    EntityCodec s = this.indexSet.context.getPartition().datastore;

    for (Map.Entry<String, PropertyValue> entry : from.get_properties().entrySet())
    {
      PropertyValue v = entry.getValue();
      to.set_property(entry.getKey(), s.getValue(v));
    }

    return to;
  }


  /**
   * Builds a new entity with from's key and the same property values, without passing them through
   * the codec.
   */
  private Entity copyEntity(Entity from)
  {
    Entity to = new Entity(from.get_key());

    for (Map.Entry<String, PropertyValue> entry : from.pc.prop_list.entrySet())
    {
      to.set_property(entry.getKey(), entry.getValue());
    }

    return to;
  }

}
