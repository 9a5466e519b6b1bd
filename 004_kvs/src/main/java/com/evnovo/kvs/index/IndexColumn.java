package com.evnovo.kvs.index;

import java.util.Arrays;

// one index tree of an index set: its tree id, the property ids it covers, the sort permutation,
// the root block position (-1: no root yet) and the index state (IndexTree.NONE .. ERROR)
public class IndexColumn {
  public int treeId = -1;
  public short[] pnids;
  public int perm = 0;
  public long rootPosition = -1L;
  public byte state = -1;
  public int fanoutLimit; // read by TreeController.getFanoutLimit(); nothing sets it

  public IndexColumn(int treeId) {
    this.treeId = treeId;
  }

  public IndexColumn(int treeId, short[] pnids, int perm, long rootPosition, byte state) {
    this.treeId = treeId;
    this.pnids = pnids;
    this.perm = perm;
    this.rootPosition = rootPosition;
    this.state = state;
  }

  public void print() {
    System.out.println("tree_id: " + treeId + ", pnids: " + Arrays.toString(pnids) + ", perm: " + perm
        + ", root: " + rootPosition + ", state: " + state);
  }
}
