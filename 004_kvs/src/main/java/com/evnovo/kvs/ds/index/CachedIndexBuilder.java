/*
 * Builds one IndexQuery for each maintained index column of an IndexContext. A tree is taken from
 * the Registry when one is cached under its ByteLongIntKey, and is built with IndexBuilder
 * otherwise. The controller only supplies that key through createMeta, so its indexSet must
 * already hold the context before buildAll runs.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cache.Registry;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.TreeController;

public class CachedIndexBuilder
{
  IndexController controller;

  public CachedIndexBuilder(IndexController controller)
  {
    this.controller = controller;
  }

  public IndexQuery[] buildAll(IndexContext c, Registry cache)
  {
    // Slots for unmaintained columns stay null, so the array length always equals the column count
    // and callers must skip the null slots.
    int size = c.indexMeta.getIndexesLength();
    IndexQuery[] idx = new IndexQuery[size];

    for (int i = 0; i < size; i++)
    {
      if (c.isIndexed(i))
      {
        idx[i] = buildIndex(i, c, cache);
      }
    }


    return idx;
  }

  public IndexQuery buildIndex(int index, IndexContext c, Registry cache)
  {
    IndexQuery idx = null;
    IndexColumn col = c.getIndexEntry(index);
    ByteLongIntKey p = this.controller.createMeta(index);

    if (cache != null)
    {
      // reuse a cached tree when there is one
      TreeController tree = cache.get(p);
      if (tree != null)
      {
        idx = new IndexQuery(c, tree);
      }
      else
      {
        // Only a freshly built tree is moved to its first entry with seekFirst; a cached tree is
        // used where it stands.
        tree = IndexBuilder.build(c, p, col);
        idx = new IndexQuery(c, tree);
        idx.seekFirst();
      }

      // This runs on both paths, so a tree built just now is registered for the next call with the
      // same key.
      cache.put(p, idx.context);
    }
    else
    {
      TreeController tree = IndexBuilder.build(c, p, col);
      idx = new IndexQuery(c, tree);
      idx.seekFirst();
    }

    return idx;
  }

}
