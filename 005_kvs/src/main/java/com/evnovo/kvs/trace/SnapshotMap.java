/*
 * ObjectMap backed by its Snapshot's entryByKey hash map; get returns null for an absent key, and
 * put replaces any earlier tree.
 */
package com.evnovo.kvs.trace;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.BTree;

public final class SnapshotMap implements ObjectMap {
  public Snapshot snapshot;
  public SnapshotMap() {
    this.snapshot = new Snapshot();
  }
  @Override
  public final BTree get(ByteLongIntKey key) {
    return snapshot.entryByKey.get(key);
  }
  @Override
  public final void put(ByteLongIntKey k, BTree o) {
    snapshot.entryByKey.put(k, o);
  }
}
