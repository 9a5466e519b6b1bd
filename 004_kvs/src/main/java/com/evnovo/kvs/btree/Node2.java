/*
 * Common base for tree nodes. Each holds sorted keys, the controller's comparator and its own
 * block pointer, and declares the insert, lookup, split, merge and size checks that the tree
 * applies recursively. firstLeaf and lastLeaf walk down through branch nodes by child pointer.
 */
package com.evnovo.kvs.btree;

import com.evnovo.kvs.cursor.KeyComparator;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.key.AKey;

import java.util.ArrayList;

public abstract class Node2 {
  public ArrayList<AKey> keys;
  protected KeyComparator comparator;
  protected TreeController tree;
  public long blockPtr = -1;

  public Node2(TreeController tree) {
    this.tree = tree;
    // The controller's pageInfo is the key comparator for every binary search in subclasses.
    this.comparator = tree.pageInfo;
    this.keys = new ArrayList<AKey>(tree.getInnerSlots());
  }

  abstract public void put(AKey key, byte[] value);

  abstract public Node2 split();

  abstract public AKey first();

  abstract public AKey last();

  abstract public boolean isFull();

  // return true if less than min required keys
  abstract public boolean isUnderflow();

  abstract public Node2 findLeaf(AKey key);

  // leftmost leaf below this node
  public Node2 firstLeaf() {
    Node2 node = this;
    // Stops at the first node that is not a BranchNode. LeafNode extends BranchNode, so the walk
    // continues down through it as well.
    while (node instanceof BranchNode)
      node = ((BranchNode) node).childAt(0);
    return node;
  }

  // rightmost leaf below this node
  public Node2 lastLeaf() {
    Node2 node = this;
    while (node instanceof BranchNode)
      node = ((BranchNode) node).childAt(((BranchNode) node).childPtrs.size() - 1);
    return node;
  }

  abstract public byte[] get(AKey key);

  abstract public void update(AKey key);

  abstract public void remove(AKey key);

  abstract public void merge(Node2 sibling);

  protected abstract boolean isOverflow();
  
  abstract public LeafNode2 asKeyLeaf();
  abstract public LeafNode2 asLeaf();

  abstract public int getType();

  @Override
  public String toString() {
    throw new RuntimeException("dont use");
  }
}
