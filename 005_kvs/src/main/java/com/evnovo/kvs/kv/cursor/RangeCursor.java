/*
 * Walks the leaf pages of a BTree toward earlier leaves by following each page's prev position.
 * The walk starts at the root, the last leaf, or the leaf chosen for a range's start key. A
 * constructor picks that first leaf and, where keys are involved, a key index inside it. hasNext
 * and next then hand out whole LeafPage objects one at a time, loading each predecessor through
 * the tree. A null node means the cursor is empty or exhausted.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.cursor.BTree;
import java.util.NoSuchElementException;
import com.evnovo.kvs.kv.KvQuery;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.Node2;

import java.io.IOException;
import java.util.Collections;

/**
 * Cursor for iterating the leaf nodes of a tree
 */

public final class RangeCursor {
    /**
     * Key position inside the first leaf; it stays -1 when no key lookup or last-leaf setup
     * happens, and next never moves it.
     */
    public int index = -1;
    public AKey startKey = null;
    public AKey endKey = null;

    public KvQuery.Range range;

    private BTree tree;
    private LeafPage node;

    /**
     * Any value other than 1 or 2 makes next fail, because no page is loaded and the null check
     * then throws.
     */
    public int mode = 1;     // 1: next node via getNodeAt, 2: via getNode

    public RangeCursor(BTree tree) {
        try {
            this.tree = tree;
            Node2 n = tree.pageSource.root;

            // A root whose id equals DEFAULT_TYPE is used directly as the starting leaf; any other
            // root is descended to its last leaf, and index points at that leaf's final key.
            if (n.id == BTree.DEFAULT_TYPE) {
                // begin
                node = (LeafPage)n;
            } else {
                // begin
                node = (LeafPage) n.lastLeaf();
                // With no last leaf, node stays null, so hasNext reports false at once.
                if(node == null)
                    return;
                index = node.keys.size() - 1;
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public RangeCursor(BTree tree, KvQuery.Range range) {

        try {
            this.tree = tree;
            this.range = range;
            Node2 n = tree.pageSource.root;

            // With a root of the DEFAULT_TYPE id the range is ignored: the cursor starts at the
            // last leaf, and startKey, endKey and index keep their defaults.
            if (n.id == BTree.DEFAULT_TYPE) {
                // begin
                node = (LeafPage) n.lastLeaf();
            } else {
                if(range.from != null)
                    startKey = range.from;

                if(range.to != null)
                    endKey = range.to;

                // A start key that compares below the end key gives an empty cursor; the walk
                // moves toward earlier leaves, so only from >= to can produce pages.
                if(startKey != null && endKey != null) {
                    if(tree.nodeTypes.compare(startKey, endKey) < 0) {
                        node = null;
                        return;
                    }
                }

                if(range.from != null) {
                    // find by key
                    AKey k = startKey;
                    node = (LeafPage) n.childFor(k);
                    // index ends on the last key not above the start key. Example with keys
                    // [10,20,30]: start 25 is absent, binarySearch gives -3, insertion point 2,
                    // minus one gives 1 (key 20). Start 20 is found at 1 and stays 1 unless
                    // policy1 is EXCLUSIVE, which moves it to 0.
                    int i = Collections.binarySearch(node.keys, k, tree.nodeTypes);
                    index = i >= 0 ? i : -i - 1;
                    if (i < 0) {
                        index--;
                    } else if(range.policy1 == KvQuery.Range.RangePolicy.EXCLUSIVE) {
                        index--;
                    }
                } else {
                    // begin
                    node = (LeafPage) n.lastLeaf();
                    index = node.keys.size() - 1;
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Iterator like methods
     */

    public final boolean hasNext() {
        if(node != null)
            return true;
        else
            return false;
    }

    public final LeafPage next() throws QueryException {

        // Every failure inside, including a missing page and the unknown-mode case, reaches the
        // caller as a QueryException built from the caught exception's message and cause.
        try {
            if (node == null) {
                throw new NoSuchElementException("node == null");
            }

            // The current page is kept so it can be returned after node has moved on to its
            // predecessor.
            LeafPage n = node;

            // A negative prev marks the first leaf of the chain, after which the cursor is
            // exhausted.
            if(node.prev>=0) {
                long lastPos = node.prev;
                LeafPage locNode = null;
                if (mode == 1) {
                    locNode = (LeafPage) tree.getNodeAt(lastPos);
                } else if (mode == 2) {
                    locNode = (LeafPage) tree.getNode(lastPos);
                }
                if (locNode != null) {
                    node = locNode;
                } else {
                    throw new RuntimeException("node == null, cannot read node with ts");
                }
            } else {
                node = null;
            }

            return n;
        } catch (IOException ex) {
            throw new QueryException(ex.getMessage(), ex.getCause());
        } catch (NoSuchElementException ex) {
            throw new QueryException(ex.getMessage(), ex.getCause());
        } catch (Exception ex) {
            throw new QueryException(ex.getMessage(), ex.getCause());
        }
    }
}
