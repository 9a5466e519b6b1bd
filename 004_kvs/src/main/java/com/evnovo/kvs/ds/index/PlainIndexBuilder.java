/*
 * Builds one IndexQuery for each maintained column, with no cache. Each tree takes its key from
 * SimpleIndexController.createMeta, is assembled by IndexBuilder and is moved to its first entry.
 * Unmaintained columns leave null slots, so the array length equals the column count.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.TreeController;

public class PlainIndexBuilder
{
  SimpleIndexController controller;

  public PlainIndexBuilder(SimpleIndexController controller)
  {
    this.controller = controller;
  }

  public IndexQuery[] buildAll(IndexContext c)
  {
    int size = c.indexMeta.getIndexesLength();
    IndexQuery[] idx = new IndexQuery[size];

    for (int i = 0; i < size; i++)
    {
      if (c.isIndexed(i))
      {
        idx[i] = buildIndex(i, c);
      }
    }

    return idx;
  }

  private IndexQuery buildIndex(int index, IndexContext c)
  {
    IndexColumn col = c.getIndexEntry(index);
    ByteLongIntKey p = this.controller.createMeta(index);

    TreeController tree = IndexBuilder.build(c, p, col);
    IndexQuery idx = new IndexQuery(c, tree);
    idx.seekFirst();

    return idx;
  }

}
