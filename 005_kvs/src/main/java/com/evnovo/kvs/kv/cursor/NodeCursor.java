/*
 * Finds the leaf where a key range begins and then hands out leaves one by one along their next
 * links. The range constructor records fromKey and toKey and locates the starting leaf and the
 * first key position in it. nextNode returns the current leaf and loads the following one in
 * readMode. hasNode tells whether a leaf remains. ForwardIterator reads position, toKey and range
 * directly.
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

public final class NodeCursor {

	private LeafPage node;
	private BTree btree;
	/**
	 * Index of the first key to read in the starting leaf.
	 */
	public int position = 0;
	public KvQuery.Range range;
	public AKey fromKey = null;
	public AKey toKey = null;
	/**
	 * Mode 1 loads the following leaves with getNode, mode 2 with getNodeAt.
	 */
	public int readMode = 1;

	public NodeCursor(BTree tree, KvQuery.Range range) {
		this.btree = tree;
		this.range = range;

		try {
			Node2 n = btree.pageSource.root;

			// A root whose id equals BTree.DEFAULT_TYPE is used directly as the only leaf.
			// Returning here leaves position at 0 and both bounds null.
			if (n.id == BTree.DEFAULT_TYPE) {
				this.node = (LeafPage) n;
				return;
			}

			if (range.from != null) {
				this.fromKey = range.from;
			}
			
			if (range.to != null) {
				this.toKey = range.to;
			}
			
			// A from key above the to key leaves node null, so hasNode is false at once.
			if (fromKey != null && toKey != null) {
				if (btree.nodeTypes.compare(fromKey, toKey) > 0) {
					// пустой диапазон
					this.node = null;
					return;
				}
			}

			if (range.from != null) {
				AKey k = this.fromKey;
				node = (LeafPage) n.childFor(k);

				// An exact match gives its index, otherwise the insertion point. With keys 10, 20,
				// 30, from 20 gives 1 (or 2 with EXCLUSIVE policy1), and from 25 gives result -3,
				// so position 2.
				int result = Collections.binarySearch(node.keys, k, btree.nodeTypes);
				if (result >= 0) {
					position = result;
				} else {
					position = -result - 1;
				}

				if (result >= 0 && range.policy1 == KvQuery.Range.RangePolicy.EXCLUSIVE) {
					position++;
				}

			} else {
				this.node = (LeafPage) n.firstLeaf();
			}
			
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public NodeCursor(BTree tree) {
		this.btree = tree;

		try {
			Node2 n = btree.pageSource.root;

			if (n.id == BTree.DEFAULT_TYPE) {
				node = (LeafPage) n;
			} else {
				this.node = (LeafPage) n.firstLeaf();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final LeafPage nextNode() throws QueryException {
		try {
			if (this.node == null) {
				throw new NoSuchElementException("node == null");
			}
			LeafPage return_node = this.node;
			LeafPage n = null;
			// A negative next link marks the last leaf, and the cursor empties after returning it.
			if (this.node.next >= 0L) {
				long blockId = this.node.next;

				if (this.readMode == 2) {
					n = (LeafPage) this.btree.getNodeAt(blockId);
				} else if (this.readMode == 1) {
					n = (LeafPage) this.btree.getNode(blockId);
				}
				// n stays null for a readMode other than 1 or 2, or when the read yields no node;
				// both cases fail here.
				if (n == null) {
					throw new RuntimeException("node == null, cannot read node with ts");
				}

				this.node = n;
				return return_node;
			}

			this.node = null;

			return return_node;
		} catch (IOException ex) {
			// Every failure, including the RuntimeException above, reaches callers as a
			// QueryException with the original message and cause.
			throw new QueryException(ex.getMessage(), ex.getCause());
		} catch (NoSuchElementException ex) {
			throw new QueryException(ex.getMessage(), ex.getCause());
		} catch (Exception ex) {
			throw new QueryException(ex.getMessage(), ex.getCause());
		}
	}

	public final boolean hasNode() {
		if (node != null) {
			return true;
		} else {
			return false;
		}
	}

	int level = 0;
}
