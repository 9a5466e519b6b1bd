/*
 * Inner node of a B+ tree whose sorted keys separate child subtrees. Children are stored as block
 * pointers and loaded on demand through TreeController.nodeOrLoad. Insert, lookup, update and
 * removal each descend by binary search to one child, recurse, then repair this level. A full
 * child is split and its first key added as a separator, an underflowing child is merged with a
 * neighbour, and the cursor's root is replaced when it grows full or loses its last key. Each
 * change to this node's keys or pointers is followed by tree.removeListener(this).
 */
package com.evnovo.kvs.btree;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.ds.stats.LNodeStats;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;


public class BranchNode extends Node2 {

  /**
   * Holds one more entry than keys. Child i covers keys below keys[i] and at or above keys[i-1],
   * because an exact separator match routes right.
   */
  public ArrayList<Long> childPtrs;
  
  public BranchNode(TreeController tree) {
    super(tree);
    this.childPtrs = new ArrayList<>(tree.getInnerSlots() + 1);
  }
  
  @Override
  public int getType() {
    return Block.TYPE_NODE_DATA;
  }
  public BranchNode newSibling() {
    return new BranchNode(tree);
  }
  @Override
  public void put(AKey key, byte[] data) {
    // The elapsed nanoseconds of each phase are added to a separate LNodeStats counter.
    long t = System.nanoTime();
    
    splitOrLoad(key);
    long t1 = System.nanoTime();
    LNodeStats.inodeInsert1Time += t1-t;
    
    Node2 child = childFor(key);

    child.put(key, data);
    long t2 = System.nanoTime();
    LNodeStats.inodeInsert2Time += t2-t1;
    if (child.isFull()) {

      Node2 sibling = child.split();

      putChild(sibling.first(), sibling);
    }
    long t3 = System.nanoTime();
    LNodeStats.inodeInsert3Time += t3-t2;
      
    // The check is on the cursor's root, but the node that is split is this one. A new root of the
    // same kind, made by newSibling, gets the sibling's first key and both block pointers and is
    // then written.
    if (tree.cursor.root.isFull()) {
      Node2 sibling = split();
      BranchNode newRoot = newSibling();
      newRoot.keys.add(sibling.first());
      newRoot.childPtrs.add(blockPtr);
      newRoot.childPtrs.add(sibling.blockPtr);
      tree.cursor.root = newRoot;
      tree.writeNode((BranchNode) tree.cursor.root);
    }
    long t4 = System.nanoTime();
    LNodeStats.inodeInsert4Time += t4-t3;
  }

  /**
   * Splits around the middle key, which ends up in neither half. With 5 keys and 6 pointers, from
   * is 3: the sibling takes keys 3..4 and pointers 3..5, this node keeps keys 0..1 and pointers
   * 0..2, and key 2 is dropped. The caller uses the sibling's first key as the new separator.
   */
  @Override
  public Node2 split() {
    int from = keys.size() / 2 + 1, to = keys.size();
    BranchNode sibling = newSibling();
    sibling.keys.addAll(keys.subList(from, to));

    sibling.childPtrs.addAll(childPtrs.subList(from, to + 1));

    keys.subList(from - 1, to).clear();
    childPtrs.subList(from, to + 1).clear();

    tree.removeListener(this);
    tree.writeNode(sibling);
    return sibling;
  }

  @Override
  public boolean isFull() {
    // Full means more children than the branching factor, for example 5 children with factor 4.
    if (childPtrs.size() > tree.cursor.branchingFactor) {
      return true;
    };
    return false;
  }

  @Override
  public boolean isUnderflow() {
    // Integer halving applies: with factor 4 the minimum is 2, so a single child counts as
    // underflow.
    if (childPtrs.size() < (tree.cursor.branchingFactor + 1) / 2) {
      return true;
    }
    return false;
  }
  // check soft min child not inner key length which may vary
  @Override
  protected boolean isOverflow() {
    if (childPtrs.size() > minChildren()) {
      return true;
    }
    return false;
  };
  
  private int minChildren() {
    return (tree.cursor.branchingFactor + 1) / 2;
  }
  
  
  // if the key is already present as type 11, copy the entity pointer into it
  private void splitOrLoad(AKey key) {
    int i = Collections.binarySearch(keys, key, comparator);
    if (i >= 0) {
      AKey found = keys.get(i);
      if (found.get_type() == AKey.TYPE_IDX) {
        copyPointer(key, found);
        tree.removeListener(this);
      }
    }
  }

  private Node2 childFor(AKey key) {
    // Maps the search result to a child index. With keys [10, 20], key 20 goes to child 2 (found
    // at 1, plus one) and key 15 goes to child 1 (insertion point 1).
    int i = Collections.binarySearch(keys, key, comparator);
    i = i >= 0 ? i + 1 : -i - 1;
    long ptr = childPtrs.get(i);
    Node2 node = tree.nodeOrLoad(ptr);
    return node;
  }
  public Node2 childAt(int id) {
    long ptr = childPtrs.get(id);
    Node2 node = tree.nodeOrLoad(ptr);
    return node;
  }
  private int childIndexOf(AKey key) {
    int i = Collections.binarySearch(keys, key, comparator);
    i = i >= 0 ? i + 1 : -i - 1;
    return i;
  }
  
  private void putChild(AKey key, Node2 child) {
    // An existing separator keeps its key and only its right pointer is replaced. Otherwise the
    // key is inserted at its sorted place, with the pointer just to its right.
    int i = Collections.binarySearch(keys, key, comparator);
    int index = i >= 0 ? i + 1 : -i - 1;
    if (i >= 0) {
      childPtrs.set(index, child.blockPtr);
    } else {
      keys.add(index, key);
      childPtrs.add(index + 1, child.blockPtr);
    }
    
    tree.removeListener(this);
  }
      
  @Override
  public AKey first() {
    long ptr = childPtrs.get(0);
    Node2 node = tree.nodeOrLoad(ptr);
    return node.first();
  }

  @Override
  // deepest largest
  public AKey last() {
    long ptr = childPtrs.get(childPtrs.size() - 1);
    Node2 last = tree.nodeOrLoad(ptr);
    return last.last();
  }

  @Override
  public byte[] get(AKey key) {
    Node2 child = childFor(key);
    return child.get(key);
  }

  @Override
  public Node2 findLeaf(AKey key) {
    Node2 child = childFor(key);
    return child.findLeaf(key);
  }

  /**
   * Scans linearly with equals, unlike the comparator-based searches elsewhere.
   */
  private boolean containsKey(AKey key) {
    boolean exists = false;
    for (int i = 0; i < this.keys.size(); i++) {
      if (keys.get(i).equals(key))
        exists = true;
    }
    return exists;
  }

  private void copyPointer(AKey disk, AKey mem) {
    IdxKey disk2 = (IdxKey) disk;
    IdxKey mem2 = (IdxKey) mem;
    mem2.ptr_entity = disk2.ptr_entity;
  }

  @Override
  public void update(AKey key) { // by reference

    int i = Collections.binarySearch(keys, key, comparator);
    if (i >= 0) { //node is already in memory but index is not
      copyPointer(key, keys.get(i));
      tree.removeListener(this);
    }
    childFor(key).update(key);
  }

  @Override
  public void remove(AKey key) {
    Node2 child = childFor(key);
    int index = childIndexOf(key);
    child.remove(key);

    boolean shouldMerge = child.isUnderflow();
    // Child 0 has no separator on its left, so only index > 0 can be refreshed.
    if (index != 0 && !shouldMerge) {
      AKey greatest = child.first();
      if (greatest != null) {
        keys.set(index - 1, greatest);
        key = greatest;
        tree.removeListener(this);
      }
    }
    
    Node2 left = null;
    Node2 right = null;
    boolean borrowleft = false;
    boolean borrowright = false;
    
    if(shouldMerge) {
      // The first child has no left neighbour and the last has no right one, so those stay null.
      if(index != 0) left = childAt(index-1); 
      if (index != childPtrs.size() - 1) right = childAt(index + 1);
      
      boolean canBorrowLeft = left != null && left.isOverflow();
      boolean canBorrowRight = right != null && right.isOverflow();
      
      if (index != 0) {
        AKey borrowed_key = child.first();
        if (borrowed_key != null) {
          keys.set(index - 1, borrowed_key);
          key = borrowed_key;
          tree.removeListener(this);
          
        }
      }
      
      // borrowing stays disabled, so underflowing children are always merged
      if (borrowleft) {
        if(child instanceof BranchNode) {
          borrowFromLeftBranch((BranchNode)child, index);
        }else if(child instanceof LeafNode2) {
          borrowFromLeftLeaf((LeafNode2)child, index);
        }
      } else if (borrowright) {
        if(child instanceof BranchNode) {
          borrowFromRightBranch((BranchNode)child, index);
        }else if(child instanceof LeafNode2) {
          borrowFromRightLeaf((LeafNode2)child, index);
        }
      }
    }
    
    if (borrowleft || borrowright || !shouldMerge)
      return;

    // Siblings are found from the possibly updated key. If there is a left sibling, the child is
    // folded into it; otherwise the right sibling is folded into the child.
    Node2 leftSibling = leftSibling(key);
    Node2 rightSibling = rightSibling(key);

    Node2 anchor = leftSibling != null ? leftSibling : child;  
    Node2 merged = leftSibling != null ? child : rightSibling;
    
    anchor.merge(merged);
    
    // The merged node's first key locates the separator to drop; if it has no first key, the
    // current key is used.
    AKey boundary = merged.first();
    if (boundary != null)
      key = boundary;
    removeSeparator(key);

    if (anchor.isFull()) {
      Node2 splittedNode = anchor.split();

      putChild(splittedNode.first(), splittedNode);
    }
    // A root left without keys is replaced by the node that absorbed the merge.
    if (tree.cursor.root.keys.size() == 0) {
      Node2 oldRoot = tree.cursor.root;
      tree.cursor.root = anchor;
      tree.removeListener(tree.cursor.root);
      tree.addListener(oldRoot); 
    }
  }

  /**
   * Returns 0 both for a match at position 0 and for no match at all.
   */
  private int indexOfKey(BranchNode parent, AKey key) {
    int index = 0;
    for (int i = 0; i < parent.keys.size(); i++) {
      if (parent.keys.get(i).equals(key)) {
        index = i;
        break;
      }
    }
    return index;
  }

  @Override
  public void merge(Node2 sibling) {
    BranchNode branchSibling = (BranchNode) sibling;
    keys.add(branchSibling.first());
    keys.addAll(branchSibling.keys);
    
    childPtrs.addAll(branchSibling.childPtrs);
    tree.removeListener(this);
    tree.addListener(branchSibling);
  }

  private void removeSeparator(AKey key) {
    // Drops the separator to the left of the key's child together with that child's pointer. If
    // the key routes to child 0, nothing is removed.
    int index = childIndexOf(key);
    if (index > 0) {
      keys.remove(index - 1);
      childPtrs.remove(index);

    }
    tree.removeListener(this);
  }

  private void borrowFromLeftBranch(BranchNode node, int index) {
    // Rotates right through this node. The parent separator moves down to the child's front along
    // with the left sibling's last pointer, and the sibling's last key moves up as the new
    // separator.
    BranchNode child = node;
    BranchNode leftSibling = (BranchNode) childAt(index - 1);

    child.keys.add(0, keys.get(index - 1));
    int lastC = leftSibling.childPtrs.size() - 1;
    child.childPtrs.add(0, leftSibling.childPtrs.get(lastC));
    int last = leftSibling.keys.size() - 1;
    keys.set(index - 1, leftSibling.keys.get(last));
    leftSibling.keys.remove(last);
    leftSibling.childPtrs.remove(lastC);
    
    tree.removeListener(this);
    tree.removeListener(child);
    tree.removeListener(leftSibling);
  }
  void borrowFromLeftValues(ValueLeafNode node, int index) {
    throw new Error("Unresolved compilation problems: \n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n");
  }

  private void borrowFromLeftLeaf(LeafNode2 node, int index) {
    // The left sibling's last key moves to the child's front and also becomes the parent
    // separator.
    LeafNode2 child = node;
    LeafNode2 leftSibling = (LeafNode2) childAt(index - 1);
 
    int last_key = leftSibling.keys.size() - 1;
    // child adopts sibling prev
    child.keys.add(0, leftSibling.keys.get(last_key));
    keys.set(index - 1, leftSibling.keys.get(last_key));
    leftSibling.keys.remove(last_key);
    
    tree.removeListener(this);
    tree.removeListener(child);
    tree.removeListener(leftSibling);

    
  }
  private void borrowLeafStubOne(LeafNode2 node, int index) {

  }

  private void borrowFromRightBranch(BranchNode node, int index) {
    // Mirror rotation: the separator moves down to the child's end with the right sibling's first
    // pointer, and the sibling's first key moves up.
    BranchNode child = node;
    BranchNode rightSibling = (BranchNode) childAt(index + 1);

    child.keys.add(keys.get(index));
    child.childPtrs.add(rightSibling.childPtrs.get(0));

    keys.set(index, rightSibling.keys.get(0));

    rightSibling.keys.remove(0);
    rightSibling.childPtrs.remove(0);
    
    tree.removeListener(this);
    tree.removeListener(child);
    tree.removeListener(rightSibling);
    
  }
  void borrowFromRightValues(ValueLeafNode node, int index) {
    throw new Error("Unresolved compilation problems: \n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n\tLNode_WithValues cannot be resolved to a type\n");
  }

  private void borrowFromRightLeaf(LeafNode2 node, int index) {
    // Moves the right sibling's first key to the child's end, then uses the sibling's new first
    // key as the separator. This needs at least two keys in the sibling.
    LeafNode2 child = node;
    LeafNode2 rightSibling = (LeafNode2) childAt(index + 1);

    child.keys.add(rightSibling.keys.get(0));
    rightSibling.keys.remove(0);

    keys.set(index, rightSibling.keys.get(0));

    tree.removeListener(this);
    tree.removeListener(child);
    tree.removeListener(rightSibling);
  }
  private void borrowLeafStubTwo(LeafNode2 node, int index)
      throws IOException {
  }

  private void removeKeyEntry(AKey key) {
    // Removes only an exact separator and the pointer to its right.
    int index = Collections.binarySearch(keys, key, comparator);
    if (index >= 0) {
      keys.remove(index);
      childPtrs.remove(index+1);
    }
    tree.removeListener(this);
  }

  /**
   * Returns null when the key routes to child 0. rightSibling likewise returns null for the last
   * child.
   */
  private Node2 leftSibling(AKey key) {
    Node2 sib = null;
    int i = Collections.binarySearch(keys, key, comparator);
    int index = i >= 0 ? i + 1 : -i - 1;
    if (index > 0) {
      long leftPtr = childPtrs.get(index - 1);
      sib = tree.nodeOrLoad(leftPtr);
    }
    return sib;
  }

  private Node2 rightSibling(AKey key) {
    Node2 sib = null;
    int i = Collections.binarySearch(keys, key, comparator);
    int index = i >= 0 ? i + 1 : -i - 1;
    if (index < keys.size()) {
      long rightPtr = childPtrs.get(index + 1);
      sib = tree.nodeOrLoad(rightPtr);
    }
    return sib;
  }

  @Override
  public LeafNode2 asKeyLeaf() {
    long ptr = childPtrs.get(0);
    Node2 node = tree.nodeOrLoad(ptr);
    return node.asKeyLeaf();
  }
  
  @Override
  public LeafNode2 asLeaf() {
    long ptr = childPtrs.get(childPtrs.size() - 1);
    Node2 last = tree.nodeOrLoad(ptr);
    return last.asLeaf();
  }
}
