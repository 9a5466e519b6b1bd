/*
 * Walks a B-tree's leaves right to left through prev links, returning one whole leaf per next
 * call. The range constructor descends to the leaf for the from bound and sets index to the last
 * key at or before it; the path constructor starts at the last leaf's last key and makes next log
 * each leaf it returns. An index of -1 means no key of the starting leaf qualifies.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.Node2;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.ArrayList;
import java.util.Collections;

public final class ReverseRangeCursor {
	public ReverseRangeCursor(BTree startNode, com.evnovo.kvs.store.query.Query.Range range)
			   {
			  this.index = -1;
			  this.from = null;
			  this.to = null;
			  try {
				 this.tree = startNode;
				 this.path = null;
				 this.range = range;
				 Node2 node = startNode.pageSource.root;
				 // For a root whose id equals BTree.DEFAULT_TYPE, its first leaf is the start,
				 // index stays -1 and the bounds are not converted.
				 if (node.id == BTree.DEFAULT_TYPE) {
					this.node = node.firstLeaf();
					return;
				 }
				 if (range.from != null) {
					this.from = IdxKeys.fromKey(range.from);
				 }
				 if (range.to != null) {
					this.to = IdxKeys.fromKey(range.to);
				 }
				 // Only a range with from strictly greater than to is walked; from 5 with to 9, or
				 // from 5 with to 5, leaves node null so hasNext is false.
				 if (this.from != null && this.to != null && startNode.nodeTypes.compare(this.from, this.to) <= 0) {
					this.node = null;
					return;
				 }
				 if (range.from != null) {
					this.node = (LeafNode)node.childFor(this.from);
					this.node = this.readNode(this.node.id);
					int anchor = Collections.binarySearch(this.node.keys, this.from, this.tree.nodeTypes);
					this.index = ((anchor >= 0)?anchor:(-anchor - 1));
					// step back to the last key before the insertion point
					if (anchor < 0) {
					   --this.index;
					   return;
					}
					// A found key keeps its index when inclusive and steps back one when
					// exclusive: found at 4 gives 4 or 3. A missing key with insertion point 4
					// gives 3, and insertion point 0 gives -1.
					if (this.range.policy1 == com.evnovo.kvs.store.query.Query.Range.RangePolicy.EXCLUSIVE) {
					   --this.index;
					}
				 }
				 else {
					this.node = node.lastLeaf();
					this.index = (this.node.keys.size() - 1);
				 }
			  } catch (IOException ex) {
				 throw new RuntimeException(ex.getMessage(), ex);
			  }
		   }

	private LeafNode readNode(long ts) throws IOException {
		LeafNode node = (LeafNode)this.tree.getNodeAt(ts);
		if (node == null) {
			throw new RuntimeException("node == null, cannot read node with ts");
		}
		return node;
	}

	public ReverseRangeCursor(BTree startNode, ArrayList<LongPairKey> path) {
		this.index = -1;
		this.from = null;
		this.to = null;
		try {
			this.tree = startNode;
			this.path = path;
			Node2 node = startNode.pageSource.root;
			if (node.id == BTree.DEFAULT_TYPE) {
				this.node = (LeafNode)node;
				return;
			}
			this.node = node.lastLeaf();
			this.node = this.readNode(this.node.id);
			if (this.node == null) {
				return;
			}
			this.index = (this.node.keys.size() - 1);
		}
		catch (IOException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public final LeafNode next() throws QueryException {
		   try {
			  if (this.node == null) {
				 throw new NoSuchElementException("node == null");
			  }
			  LeafNode node = this.node;
			  // A negative prev link marks the leftmost leaf and ends the walk.
			  if (this.node.prev >= 0L) {
				 this.node = this.readNode(this.node.prev);
			  }
			  else {
				 this.node = null;
			  }
			  if (this.path != null) {
				 long currentTimestamp = this.tree.currentTimestamp();
				 this.path.add(new LongPairKey(currentTimestamp, node.id));
			  }
			  return node;
		   } catch (IOException ex) {
			   throw new QueryException (ex.getMessage(), ex.getCause());
		   } catch (NoSuchElementException ex) {
			   throw new QueryException (ex.getMessage(), ex.getCause());
		   } catch (Exception ex) {
			   throw new QueryException (ex.getMessage(), ex.getCause());
		   }
	   }

	public final boolean hasNext() {
		if (this.node != null) {
			return true;
		}
		return false;
	}
	ArrayList<LongPairKey> path;
	public int index;
	public com.evnovo.kvs.store.query.Query.Range range;
	public IdxKey from;
	public IdxKey to;
	BTree tree;
	private LeafNode node;
}
