/*
 * Base of the in-memory B+-tree nodes that BTree loads and stores by block id. Each node keeps its
 * keys sorted with the tree's comparator and reaches other nodes only through tree.getNode,
 * updateNode, allocateNode and freeNode, and the subclasses call updateNode after changing keys or
 * links. Branches route each operation by key to a child; leaves hold the keys themselves. kind
 * gives the block type code the node is encoded with.
 */
package com.evnovo.kvs.page;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.cursor.KeyComparator;

import java.io.IOException;
import java.util.ArrayList;

public abstract class Node2 {

    public ArrayList<AKey> keys;
    public BTree tree;
    public KeyComparator comparator;
    /**
     * Block id of this node, -1 at construction; parents keep it in their children list and leaves
     * in prev and next.
     */
    public long id = -1; //block_id

    public Node2(BTree tree) {
        this.tree = tree;
        this.comparator = tree.nodeTypes;
        this.keys = new ArrayList<>(tree.typeInfo.getValueSize());
    }

    public abstract void put(AKey key, byte[] val) throws IOException;
    public abstract Node2 split() throws IOException;

    public abstract AKey firstKey() throws IOException;

    public abstract AKey lastKey() throws IOException;

    public abstract boolean isOverflow();
    public abstract boolean isUnderflow();

    public abstract Node2 childFor(AKey key) throws IOException;
    public abstract byte[] get(AKey key) throws IOException;
    public abstract void remove(AKey key) throws IOException;

    public abstract void mergeWith(Node2 sibling) throws IOException;
    protected abstract boolean isHalfFull();
    public abstract LeafNode firstLeaf() throws IOException;
    public abstract LeafNode lastLeaf() throws IOException;

    public abstract int kind();

    @Override
    public String toString() {
        // Always throws, so string concatenation or logging of any node fails at runtime.
        throw new RuntimeException("dont use");
    }
}
