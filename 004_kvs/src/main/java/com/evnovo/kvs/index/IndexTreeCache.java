/*
 * Returns IndexTree objects by id, looking in a map before building one. An id of -1 gets a fresh
 * id from the datastore's sequence and a tree with no root; any other id is read through the
 * owning IndexSetManager and built from its stored references.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.store.Entity;

import java.util.HashMap;

public class IndexTreeCache {
  HashMap<Long, IndexTree> cache = new HashMap<Long, IndexTree>();
  Datastore2 store = null;
  private IndexSetManager owner = null;

  public IndexTreeCache(IndexSetManager owner) {
    this.owner = owner;
    store = owner.store.getStore();
  }

  public IndexTree getById(long tree_id) {
    IndexTree tree = cache.get(tree_id);

    if (tree == null) {
      tree = loadTree(tree_id);
    }

    // Rejects a tree whose own id is -1.
    if (tree.getTreeId() == -1) {
      throw new RuntimeException("is_id == -1");
    }

    return tree;
  }

  private IndexTree loadTree(long tree_id) {
    IndexTree tree = null;

    if (tree_id == -1) {
      long treeId = store.idSequence.nextId();
      tree = new IndexTree(store, treeId, -1, -1);
    } else {
      Entity entry = owner.findById(tree_id);
      IndexSetRecord x = IndexSetRecord.fromEntity(entry);
      tree = new IndexTree(store, x.indexSetId, x.ref3, x.ref4);
    }

    return tree;
  }
}
