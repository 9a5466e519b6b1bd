/*
 * B-tree leaf page that keeps sorted keys and a parallel list of values, where values.get(i)
 * belongs to keys.get(i). put and remove find positions by binary search and save the page through
 * tree.updateNode. put also grows a new branch root when the root overflows. split and mergeWith
 * keep the prev and next links of the neighbouring leaves in step, with -1 meaning no neighbour.
 */
package com.evnovo.kvs.page;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.cursor.BTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public final class LeafPage extends LeafNode {
    public ArrayList<byte[]> values;
    
    public LeafPage(BTree tree) {
        super(tree);
        // The value size sets only the initial capacity; the list starts empty.
        this.values = new ArrayList<byte[]>(tree.typeInfo.getValueSize());
    }

    @Override
    public final int kind() {
        return 56;
    }

    @Override
    public final void put(AKey key, byte[] value) throws IOException {
        int ip;
        int p = Collections.binarySearch(keys, key, comparator);
        // A miss returns -(insertion point) - 1. For keys [10, 20, 30] and key 25, p is -3 and ip
        // is 2.
        ip = (p >= 0 ? p : -p - 1);

        if (p >= 0) {
            values.set(ip, value);
        } else {
            keys.add(ip, key);
            values.add(ip, value);
        }

        tree.updateNode(this);

        // the root leaf is full: split it and put a new branch on top
        if (tree.pageSource.root.isOverflow()) {

            Node2 leaf = split();

            BranchNode branch = new WideBranchNode(tree);

            // The first key of the right half separates the two children: this page goes on the
            // left and the new one on the right.
            branch.keys.add(leaf.firstKey());

            branch.children.add(id);
            branch.children.add(leaf.id);

            tree.pageSource.root = branch;
            tree.allocateNode((WideBranchNode) tree.pageSource.root);
        }
    }

    @Override
    public final Node2 split() throws IOException {
        int n = keys.size();
        // For 5 keys m is 2, so this page keeps 2 keys and the new page takes 3.
        int m = n / 2;
        LeafPage newNode = new LeafPage(tree);

        newNode.keys.addAll(keys.subList(m, n));
        newNode.values.addAll(values.subList(m, n));

        keys.subList(m, n).clear();
        values.subList(m, n).clear();

        newNode.next = next;
        newNode.prev = id;
        tree.allocateNode(newNode);

        // 0 is rejected as a neighbour id; -1 means this was the last leaf, so no sibling link
        // needs updating.
        if (next == 0) {
            throw new RuntimeException("if (next == 0)");
        }
        if (next != -1) {
            LeafPage sibliing = (LeafPage) tree.getNode(next);
            sibliing.prev = newNode.id;
            tree.updateNode(sibliing);
        }
        next = newNode.id;
        tree.updateNode(this);

        return newNode;
    }

    @Override
    public final void mergeWith(Node2 node) throws IOException {
        LeafPage child = (LeafPage) node;
        // Appending keeps keys sorted only if every key of node comes after this page's keys, as
        // with a right sibling.
        keys.addAll(child.keys);
        values.addAll(child.values);

        next = child.next;
        tree.updateNode(this);
        tree.freeNode(node);
        if (next == 0) {
            throw new RuntimeException("if (next == 0)");
        }
        if (next != -1) {
            LeafPage sibliing = (LeafPage) tree.getNode(next);
            sibliing.prev = id;
            tree.updateNode(sibliing);
        }
    }

    @Override
    public final byte[] get(AKey key) {
        byte[] value = null;

        final int p = Collections.binarySearch(keys, key, comparator);

        if (p >= 0) {
            value = values.get(p);
        }
        return value;
    }

    @Override
    public final void remove(AKey key) throws IOException {
        final int p = Collections.binarySearch(keys, key, comparator);
        if (p >= 0) {
            keys.remove(p);
            values.remove(p);

            tree.updateNode(this);
        }
    }
}
