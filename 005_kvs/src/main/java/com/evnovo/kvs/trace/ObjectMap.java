/*
 * Map from a ByteLongIntKey to the BTree stored under it.
 */
package com.evnovo.kvs.trace;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.BTree;

public interface ObjectMap {
  public BTree get(ByteLongIntKey key);
  public void put(ByteLongIntKey key, BTree value);
}
