/*
 * Internal node of the B+-tree: keys are separators, and children holds block ids, one more than
 * there are keys. put, get and remove pick a child by binary search and recurse. On the way back,
 * put links in a split child's new sibling, and remove merges an underfull child with a neighbour
 * and drops the separator between them. When the root overflows or is left with no keys, these
 * methods replace tree.pageSource.root, and changes are written back through tree.updateNode.
 */
package com.evnovo.kvs.page;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.BTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class BranchNode extends Node2 {
    /**
     * Child block ids: for n keys there are n + 1 entries, kept in step by split, updateChild and
     * mergeWith.
     */
    public ArrayList<Long> children;

    public BranchNode(BTree t) {
        super(t);
        this.children = new ArrayList<Long>(t.typeInfo.getValueSize() + 1);
    }

    @Override
    public int kind(){
        return 50;
    }

    public BranchNode newSibling() {
        return new BranchNode(tree);
    }

    //NODE_CODE
    @Override
    public final void put(AKey key, byte[] val) throws IOException {
        // When the key is already a separator here and is an index key, its entity pointer is
        // refreshed in this node too, not only in the leaf reached below.
        int i = Collections.binarySearch(keys, key, comparator);
        if ( i >= 0) { //key exists
            AKey k = keys.get(i);
            if (k.get_type() == AKey.TYPE_IDX) {
                //copy the entity pointer into the stored key
                IdxKey ik = (IdxKey) key;
                IdxKey k_prt = (IdxKey) k;
                k_prt.ptr_entity = ik.ptr_entity;
                tree.updateNode(this);
            }
        }

        Node2 child = findChild(key); //get child node
        child.put(key, val); //insert recursively
        // Checking right after the recursive call means a split child is linked into this node
        // before any overflow of this node is considered.
        if (child.isOverflow()) { //split
            Node2 sibling = child.split();
            updateChild(sibling.firstKey(), sibling);
        }

        // This tests the tree's root, not this node. If the root has more children than the
        // branching factor, this node is split and a new root of the same kind (through
        // newSibling) gets one key and the two ids; split has already allocated the sibling, so
        // sibling.id is set.
        if (tree.pageSource.root.isOverflow()) { //process split item
            Node2 sibling = split();
            BranchNode n = newSibling();
            n.keys.add(sibling.firstKey());
            n.children.add(this.id);
            n.children.add(sibling.id);
            tree.pageSource.root = n;
            tree.allocateNode((BranchNode) tree.pageSource.root);
        }
    }

    @Override
    public final Node2 split() throws IOException {
        // Example with 5 keys k0..k4 and 6 children: mid = 3. The sibling takes k3, k4 and
        // children 3..5, this node keeps k0, k1 and children 0..2, and k2 is dropped; the parent
        // receives sibling.firstKey(), the smallest key under the sibling.
        int mid = (keys.size() / 2) + 1;

        BranchNode sibling = newSibling();
        sibling.keys.addAll(keys.subList(mid, keys.size())); //copy at right side
        sibling.children.addAll(children.subList(mid, keys.size() + 1));

        // size is captured before clearing keys because the children range to clear depends on the
        // original key count.
        int size = keys.size();
        keys.subList(mid - 1, size).clear();
        children.subList(mid, size + 1).clear();
        tree.updateNode(this);
        tree.allocateNode(sibling);

        return sibling;
    }

    @Override
    public final boolean isOverflow() {
        // Example with branching factor 4: overflow at 5 children, underflow below 2 ((4+1)/2 in
        // integer division), half full above 2.
        if (children.size() <= tree.pageSource.branchingFactor)
            return false;
        return true;
    }

    @Override
    final public boolean isUnderflow() {
        if (children.size() >= (tree.pageSource.branchingFactor + 1) / 2)
            return false;
        return true;
    }

    @Override
    final protected boolean isHalfFull() {
        if (children.size() <= (tree.pageSource.branchingFactor + 1) / 2)
            return false;
        return true;
    }

    private Node2 findChild(AKey key) throws IOException {
        int i = Collections.binarySearch(keys, key, comparator);
        //a matching key leads to the child on its right
        i = i >= 0 ? i + 1 : -i - 1;

        long id = children.get(i);
        return tree.getNode(id);
    }

    public final Node2 childAt(int index) throws IOException {
        long id = children.get(index);
        return tree.getNode(id);
    }

    /**
     * If key is already a separator, the child to its right is replaced; otherwise key is inserted
     * at its sorted place and the child id right after it, which keeps children one longer than
     * keys.
     */
    private void updateChild(AKey key, Node2 child) throws IOException {
        int found = Collections.binarySearch(keys, key, comparator);
        int i = found >= 0 ? found + 1 : -found - 1;
        if (found >= 0) {
            children.set(i, child.id);
        } else {
            keys.add(i, key);
            children.add(i + 1, child.id);
        }
        tree.updateNode(this);
    }

    @Override
    public final AKey firstKey() throws IOException {
        // firstKey and lastKey descend through the leftmost or rightmost child to a leaf, loading
        // each node on the way.
        long id = children.get(0);
        return tree.getNode(id).firstKey();
    }

    @Override
    public final AKey lastKey() throws IOException {
        long id = children.get(children.size() - 1);
        return tree.getNode(id).lastKey();
    }

    @Override
    public final byte[] get(AKey key) throws IOException {
        return findChild(key).get(key);
    }

    @Override
    public final Node2 childFor(AKey key) throws IOException {
        return findChild(key).childFor(key);
    }

    @Override
    public final void remove(AKey key) throws IOException {
        Node2 child = findChild(key);

        int i = Collections.binarySearch(keys, key, comparator);
        // i is the child's position in children; it selects the separator keys[i - 1] and the
        // neighbours below.
        i = i >= 0 ? i + 1 : -i - 1;

        child.remove(key);
        boolean underfull = child.isUnderflow();
        // update key with first value in child
        if(i != 0 && !underfull){
            AKey k = child.firstKey();
            if (k != null) {
                keys.set(i - 1, k);
                key = k;
                tree.updateNode(this);
            }
        }

        Node2 leftSibling = null;
        Node2 rightSibling = null;

        if(underfull) {
            if (i != 0)                leftSibling = childAt(i - 1);
            if (i != children.size()-1) rightSibling = childAt(i + 1);

            if (leftSibling != null) {
                leftSibling.isHalfFull();
            }
            if (rightSibling != null) {
                rightSibling.isHalfFull();
            }

            if(i != 0){
                AKey k = child.firstKey();
                if (k != null) {
                    keys.set(i - 1, k);
                    key = k;
                    tree.updateNode(this);
                }
            }
        }

        if(underfull) {
            //merge the child into its left neighbour, or its right neighbour into the child
            Node2 n = null;
            // Finds the underfull child's position again; a left neighbour exists only when that
            // position is above 0.
            int i2 = Collections.binarySearch(keys, key, comparator);
            i2 = i2 >= 0 ? i2 + 1 : -i2 - 1;
            if (i2 > 0 ){
                long id = children.get(i2 - 1);
                n = tree.getNode(id);
            }
            Node2 leftTmp = n;

            // A right neighbour at index + 1 is fetched only while index < keys.size(), and it is
            // used only when there is no left neighbour.
            int index = Collections.binarySearch(keys, key, comparator);
            index = index >= 0 ? index + 1 : -index - 1;
            if (index < keys.size()){
                long id = children.get(index + 1);
                n = tree.getNode(id);
            }
            Node2 rightTmp = n;

            // The underfull child is merged into its left neighbour if there is one; otherwise its
            // right neighbour is merged into it. In both cases mergeWith frees the node on the
            // right.
            Node2 left = leftTmp != null ? leftTmp : child;
            Node2 right = leftTmp != null? child : rightTmp;

            left.mergeWith(right);

            // key becomes the absorbed node's first key so this search finds its slot; the
            // separator in front of it and its child id are then removed.
            AKey k = right.firstKey();
            if (k != null){
                key = k;
            }

            int index2 = Collections.binarySearch(keys, key, comparator);
            index2 = index2 >= 0 ? index2 + 1 : -index2 - 1;
            if (index2 > 0){
                keys.remove(index2 - 1);
                children.remove(index2);
            }
            tree.updateNode(this);

            if (index2 > 0) {
                keys.size();
            }

            // The merged node can exceed the limit again, in which case it is re-split and the new
            // half linked back in.
            if (left.isOverflow()) {
                Node2 sibling = left.split();
                updateChild(sibling.firstKey(), sibling);
            }

            // A root left with no keys has a single child, so that child becomes the root and the
            // old root's block is freed.
            if (tree.pageSource.root.keys.size() == 0) {
                Node2 oldRoot = tree.pageSource.root;
                tree.pageSource.root = left;
                tree.updateNode(tree.pageSource.root);
                tree.freeNode(oldRoot);
            }
        }
    }

    @Override
    public final void mergeWith(Node2 sibling) throws IOException {
        // Appends the sibling's first key as the separator, then its keys and children, so the
        // sibling must lie directly to the right; its block is freed only after this node is
        // written.
        BranchNode node = (BranchNode) sibling;
        keys.add(node.firstKey());
        keys.addAll(node.keys);
        children.addAll(node.children);
        tree.updateNode(this);
        tree.freeNode(sibling);
    }

    @Override
    public final LeafNode firstLeaf() throws IOException {
        long id = children.get(0);
        return tree.getNode(id).firstLeaf();
    }

    @Override
    public final LeafNode lastLeaf() throws IOException {
        long id = children.get(children.size() - 1);
        return tree.getNode(id).lastLeaf();
    }

}
