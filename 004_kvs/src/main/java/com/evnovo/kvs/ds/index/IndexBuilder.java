/*
 * Assembles a TreeController for one index column. The tree is keyed by the given ByteLongIntKey
 * and takes its storage from the store's key allocator and the partition's bucket table. It
 * compares, loads and builds keys from one property list mapped from the context's name registry.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.cursor.BTreeConfig;
import com.evnovo.kvs.cursor.EntityKeyLoader;
import com.evnovo.kvs.cursor.IdxKeyComparator;
import com.evnovo.kvs.cursor.IndexKeyBuilder;
import com.evnovo.kvs.cursor.NameMapper;
import com.evnovo.kvs.cursor.TreeController;

public class IndexBuilder
{

  public static TreeController build(IndexContext c, ByteLongIntKey p, IndexColumn col)
  {
    BTreeConfig tree_conf = new BTreeConfig();
    IndexSettings idx_conf = new IndexSettings();
    TreeController tree = new TreeController(p, tree_conf, col, idx_conf);

    tree.storage = c.getStore().keyAllocator;
    tree.bucket = c.getPartition().bucketTable;

    // props is shared by the loader and the key builder, so comparison and key creation use the
    // same property order.
    EntityKeyLoader.PropertySpec[] props = NameMapper.toNameArray(c.propertyNames, col);

    EntityKeyLoader indexable = new EntityKeyLoader(c, col.perm);
    indexable.properties = props;

    IndexKeyBuilder builder = new IndexKeyBuilder(props);

    tree.pageInfo = new IdxKeyComparator(indexable);
    tree.indexer = indexable;
    tree.keyStore = builder;

    return tree;
  }

}
