/*
 * Visits every leaf of a B-tree from the leftmost one, following next links and loading each
 * successor through getNodeLatest rather than getNodeAt as the range cursors do; it takes no range
 * and records no path.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.Node2;

import java.io.IOException;
import java.util.NoSuchElementException;

public final class NodeIterator {
	public NodeIterator(BTree startNode) {
		  try {
				this.tree = startNode;
				Node2 node = startNode.pageSource.root;
				this.node = node.firstLeaf();
			} catch (IOException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		 }

	public final LeafNode next() throws QueryException
	   {
		   try {
				if (this.node == null) {
				   throw new NoSuchElementException("node == null");
				}
				LeafNode node = this.node;
				// A negative next link ends iteration, after which hasNext is false and another
				// next throws QueryException.
				if (this.node.next >= 0L) {
					this.node = (LeafNode) tree.getNodeLatest(this.node.next);
				}
				else {
				   this.node = null;
				}
				return node;
		   } catch (IOException ex) {
			   throw new QueryException (ex.getMessage(), ex.getCause());
		   } catch (NoSuchElementException ex) {
			   throw new QueryException (ex.getMessage(), ex.getCause());
		   }
	   }

	public final boolean hasNext() {
		if (this.node != null) {
			return true;
		}
		return false;
	}

	int visited = 0;
	private BTree tree;
	private LeafNode node;
}
