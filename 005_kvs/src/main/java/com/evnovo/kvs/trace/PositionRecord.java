/*
 * One recorded node event: a type code, the node's position, and optionally the node itself, which
 * toString leaves out.
 */
package com.evnovo.kvs.trace;

import com.evnovo.kvs.page.Node2;

public final class PositionRecord extends Record {
  public long position;
  public int type;
  public Node2 node;
  public PositionRecord(int type, long position, Node2 node) {
    super();
    this.type = type;
    this.position = position;
    this.node = node;
  }
  @Override
  public final String toString() {
    return "[ position: \t" + position + ",\t type: " + type + " ]";
  }

}
