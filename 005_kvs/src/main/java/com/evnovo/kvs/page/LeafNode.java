/*
 * Leaf of the B+-tree: it holds sorted keys only and answers through the caller's key, copying an
 * index key's entity pointer in or out. Leaves form a doubly linked chain of block ids through
 * prev and next, -1 at either end, which split and mergeWith keep consistent by rewriting the
 * neighbouring leaf. When the root overflows, put splits this leaf and builds a plain BranchNode
 * root above the two halves.
 */
package com.evnovo.kvs.page;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.BTree;

import java.io.IOException;
import java.util.Collections;

public class LeafNode extends Node2 {
    public long prev; //block link
    public long next; //block link

    public LeafNode(BTree t){
        super(t);
        this.prev = -1;
        this.next = -1;
    }
    @Override
    public int kind(){
        return 55;
    }

//NODE_CODE
    @Override
    public Node2 split() throws IOException {
        // Example with 5 keys: mid = 2, so this leaf keeps 2 and the sibling takes 3. The sibling
        // is allocated first so its id can go into this.next and into the old next leaf's prev.
        int mid = keys.size() / 2;

        LeafNode sibling = new LeafNode(tree);
        sibling.keys.addAll(keys.subList(mid, keys.size()));
        keys.subList(mid, keys.size()).clear();
        sibling.next = this.next;
        sibling.prev = this.id;

        tree.allocateNode(sibling);

        if (this.next != -1){ //update next page's refs
            LeafNode next = (LeafNode) tree.getNode((this.next));
            next.prev = sibling.id;
            tree.updateNode(next);
        }
        this.next = sibling.id;
        tree.updateNode(this);

        return sibling;
    }

    private static void copyPointer(AKey src, AKey dst) {
        IdxKey src_i = (IdxKey)src;
        IdxKey dst_i = (IdxKey)dst;
        dst_i.ptr_entity = src_i.ptr_entity;
    }

    @Override
    public void put(AKey key, byte[] val) throws IOException {
        // val is not stored. An existing key only has its entity pointer replaced, a new key is
        // inserted at its sorted position, and the node is written back in both cases.
        int found = Collections.binarySearch(keys, key, comparator);
        int i = found >= 0 ? found : -found - 1;
        if (found >= 0) { //key exists
            AKey k = keys.get(found);
            if (k.get_type() == AKey.TYPE_IDX) {
                //copy the entity pointer into the stored key
                copyPointer(key, k);
            }
        } else {
            keys.add(i, key);
        }
        tree.updateNode(this);

        // Like BranchNode.put, this tests the tree's root; on overflow a plain BranchNode holding
        // the sibling's first key and both ids becomes the new root.
        if (tree.pageSource.root.isOverflow()) { //process split item
            Node2 sibling = split();
            BranchNode n = new BranchNode(tree);
            n.keys.add(sibling.firstKey());
            n.children.add(id);
            n.children.add(sibling.id);
            tree.pageSource.root = n;
            tree.allocateNode((BranchNode)tree.pageSource.root);
        }
    }

    @Override
    public final AKey firstKey() throws IOException {
        // Returns null for an empty leaf, which BranchNode.remove checks for; lastKey has no such
        // guard and throws IndexOutOfBoundsException when the leaf is empty.
        if (keys.size() > 0) return keys.get(0);
        else return null;
    }

    @Override
    public final AKey lastKey() throws IOException {
        int lastIdx = keys.size() - 1;
        return keys.get(lastIdx);
    }

    @Override
    public final boolean isOverflow() {
        // Example with branching factor 4: overflow at 4 keys, underflow below 2, half full above
        // 2.
        if (keys.size() <= tree.pageSource.branchingFactor - 1) return false;
        return true;
    }

    @Override
    final public boolean isUnderflow() {
        if (keys.size() >= tree.pageSource.branchingFactor / 2) return false;
        return true;
    }

    @Override
    final protected boolean isHalfFull(){
        if (keys.size() <= tree.pageSource.branchingFactor / 2) return false;
        return true;
    }

    @Override
    public final Node2 childFor(AKey key) throws IOException {
        return this;
    }

    @Override
    public byte[] get(AKey key) {
        // Always returns null; the real result is the entity pointer placed in the caller's key,
        // which is set to -1 when the key is absent. A miss casts the key to IdxKey without
        // checking its type.
        int i = Collections.binarySearch(keys, key, comparator);
        if(i >= 0) {
            AKey k = keys.get(i);
            if (k.get_type() == AKey.TYPE_IDX) {
                //copy the stored entity pointer into the caller's key
                copyPointer(k, key);
            }
        } else {
            IdxKey k = (IdxKey) key;
            k.ptr_entity = -1; //clear key
        }
        return null;
    }

    @Override
    public void remove(AKey key) throws IOException {
        // A missing key changes nothing and is not written back.
        int i = Collections.binarySearch(keys, key, comparator);
        if(i >= 0) {
            AKey k = keys.remove(i);
            if (k.get_type() == AKey.TYPE_IDX) {
                //hand the removed entity pointer back in the caller's key
                copyPointer(k, key);
            }
            tree.updateNode(this);
        }
    }

    @Override
    public void mergeWith(Node2 sibling) throws IOException {
        LeafNode node = (LeafNode) sibling;
        // Appends the sibling's keys and takes over its next link, so the sibling must be the leaf
        // directly to the right; the leaf after it then gets its prev pointed back here.
        keys.addAll(node.keys);
        this.next = node.next; //change refs
        tree.updateNode(this);
        tree.freeNode(sibling);

        if (this.next != -1){
            LeafNode next = (LeafNode) tree.getNode((this.next));
            next.prev = this.id;
            tree.updateNode(next);
        }
    }

    @Override
    public final LeafNode firstLeaf() throws IOException {
        return this;
    }

    @Override
    public final LeafNode lastLeaf() throws IOException {
        return this;
    }
}
