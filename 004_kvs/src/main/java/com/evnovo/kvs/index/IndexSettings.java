/*
 * Tree settings with defaults: fanout 11, node size 8, rootId -1.
 */
package com.evnovo.kvs.index;

public class IndexSettings {
  public int fanout = 11;
  public int height = 0;
  public int nodeSize = 8;
  public int depth = 0;
  public int flags = 0;
  public long rootId = -1;
}
