/*
 * Records node events by position. Each add stores a PositionRecord keyed by offset, so a later
 * add for the same offset replaces the earlier one.
 */
package com.evnovo.kvs.trace;

import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.page.Node2;

import java.util.HashMap;

public final class PositionMap {

  public BTree store;

  public HashMap<Long, PositionRecord> entries;

  public PositionMap(BTree store) {
    this.store = store;
    entries = new HashMap<Long, PositionRecord>();
  }

  public final void add(int type, Node2 v) {
    add(type, v.id, v);
  }
  
  public final void add(int type, long offset, Node2 v) {
    PositionRecord e = new PositionRecord(type, offset, v);
    this.entries.put(offset, e);
  }

}
