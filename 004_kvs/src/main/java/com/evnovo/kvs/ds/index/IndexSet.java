/*
 * Holds the IndexQuery array for one IndexContext and applies key changes across it. Slot i
 * follows metadata column i, and slot 0 is the default index. Unmaintained columns leave null
 * slots, which every loop skips through isIndexedAt. Arrays from buildKeys line up with these
 * slots, and applyKeys relies on that to pair each old key with its new key.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.ds.stats.PrepareStats;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.store.Entity;

public class IndexSet extends IndexSetBase
{
  /**
   * The field is static, so changing it moves the default slot for every IndexSet.
   */
  public static int defaultIndex = 0;

  public IndexArray indexes;

  public IndexSet(IndexContext context)
  {
    super(context);

    // Empty at first; a builder must assign indexes.indexes before getDefault or any key loop is
    // called.
    this.indexes = new IndexArray();

    if (context.indexMeta.getIndexesLength() == 0)
    {
      throw new RuntimeException("(index_set.get_indexes_length() == 0)");
    }
  }



  public IndexQuery getDefault()
  {
    return this.findIndex(defaultIndex);
  }

  private IndexQuery findIndex(int i)
  {
    IndexQuery idx = this.indexes.indexes[i];
    return idx;
  }

  /**
   * Unlike findIndex, this maps i through the metadata's indexAt before choosing the slot.
   */
  public IndexQuery getIndexAt(int i)
  {
    int slot = this.context.getIndexFlags(i);
    return this.indexes.indexes[slot];
  }

  /**
   * The answer depends on key.ptr_entity as it stands after the put probe. Any positive pointer
   * counts as present, while 0 or -1 counts as absent.
   */
  public boolean containsKey(IdxKey key, IndexQuery idx)
  {
    idx.put((AKey) key);
    if (key.ptr_entity > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean isIndexedAt(int i)
  {
    return this.context.isIndexed(i);
  }

  public IdxKey[] buildKeys(Entity e, long ptr)
  {
    // The array has one entry per slot; entries for unmaintained slots stay null.
    IdxKey[] keys = new IdxKey[this.indexes.indexes.length];

    for (int i = 0; i < this.indexes.indexes.length; i++)
    {
      if (this.isIndexedAt(i))
      {
        IndexQuery idx = this.indexes.indexes[i];
        keys[i] = idx.context.keyStore.createIdxKey(e, ptr);
      }
    }

    return keys;
  }

  public void updateIndex(IdxKey[] keys)
  {
    // Each key is removed from the slot at its own position, so the array must be one built by
    // buildKeys.
    for (int i = 0; i < keys.length; i++)
    {
      if (this.isIndexedAt(i))
      {
        IndexQuery idx = this.indexes.indexes[i];
        idx.remove(keys[i]);
      }
    }

  }

  public void applyKeys(boolean isUpdate, IdxKey[] old_keys, IdxKey[] new_keys, short[] kv_indexes)
  {
    int indexes_len = this.indexes.indexes.length;

    for (int i = 0; i < indexes_len; i++)
    {
      if (this.isIndexedAt(i))
      {
        IndexQuery idx = this.indexes.indexes[i];

        if (isUpdate)
        {
          // the old key goes only if one of the index's properties changed
          boolean dirty = false;
          // These are the property ids the index covers. For example, an index on ids {2,5} with
          // changed ids {5} is dirty and drops its old key, while changed ids {7} leave the old
          // key in place.
          short[] height = idx.context.header.pnids;

          for (int j = 0; j < height.length; j++)
          {
            dirty |= this.indexOfProp(kv_indexes, height[j]) != -1;
          }

          if (dirty)
          {
            idx.remove(old_keys[i]);
          }
        }

        // insert new key
        long s = System.nanoTime();
        // replace runs for every maintained slot, on inserts and updates alike.
        idx.replace(new_keys[i]);
        PrepareStats.kInsertValueTime += (System.nanoTime() - s);
        PrepareStats.kInsertValueCount++;
      }
    }
  }


  /**
   * Returns the matched value itself rather than its position, or -1 when there is no match;
   * callers only compare the result with -1.
   */
  private int indexOfProp(short[] flags, int i)
  {
    for (int j = 0; j < flags.length; j++)
    {
      if (i == flags[j])
      {
        return i;
      }
    }

    return -1;
  }



}
