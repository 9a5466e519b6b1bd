/*
 * Holds a tree's branching factor and root node, and rejects factors of two or less at
 * construction.
 */
package com.evnovo.kvs.btree;

import com.evnovo.kvs.cursor.TreeController;

public class BTree {
  private static final int UNSET_PTR = -1;
  public static final long MAX_VALUE_SIZE = 1024;
  public int branchingFactor = -1;

  public Node2 root;
  private BTree(TreeController tree) {
    this(-1, tree); // must be > 2
  }
  public BTree(int branchingFactor, TreeController tree) {
    if (branchingFactor <= 2)
      throw new IllegalArgumentException("Illegal branching factor: " + branchingFactor);
    this.branchingFactor = branchingFactor;
  }

  @Override
  public String toString() {
    throw new RuntimeException("to string");

  }

}
