/*
 * Small map from int keys to objects, backed by a list; it carries property overrides to the
 * remappers.
 */
package com.evnovo.kvs.copy;

import java.util.ArrayList;

public final class IntMap {
  public static final class Pair {
    public int key;
    public Object value;
    public Pair(int key, Object value) {
      this.key = -1;
      this.key = key;
      this.value = value;
    }
  }

  private ArrayList<Pair> pairs;

  public IntMap() {
    pairs = new ArrayList<Pair>();
  }

  /**
   * It only appends, so for a repeated key get keeps returning the first value.
   */
  public final void put(int key, Object value) {
    Pair pair = new Pair(key, value);
    pairs.add(pair);

  }

  /**
   * Linear scan. It returns null when the key is absent, which reads the same as a stored null.
   */
  public final Object get(int key) {
    for (int i = 0; i < pairs.size(); i++) {
      Pair pair = pairs.get(i);
      if (key == pair.key) {
        return pair.value;
      }
    }
    return null;
  }
}
