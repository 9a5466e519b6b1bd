/*
 * Walks leaf nodes right to left through each leaf's prev pointer. It starts at the current node's
 * leaf or at the leaf holding the range's lower bound, which here is the key iteration starts
 * from. index is the last key position to use in the first leaf. When a path list is given, each
 * returned leaf appends a (timestamp, block pointer) pair to it.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.query.RangePolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;

public class ReverseRangeIterator {
	
	int j;

	private TreeController tree;
	public int index = -1;
	
	ArrayList<LongPairKey> path;
	
	public KeyRange range;

	public IdxKey startKey = null;
	public IdxKey endKey = null;

	private LeafNode2 node ;

	public ReverseRangeIterator(TreeController tree,  ArrayList<LongPairKey> path, KeyRange range) {
		this.tree = tree;
		this.path = path;
		this.range = range;

		Node2 current = tree.currentNode();
		
		if (current.blockPtr == TreeController.UNSET_POSITION) {
			this.node = current.asKeyLeaf();
			return;
		}

		
		if (range.lower!=null) {
			startKey =  range.lower;
		}
		
		if (range.upper!=null) {
			endKey =  range.upper;
		}

		int index = -1;
		if (startKey != null && endKey != null) {
			index = tree.pageInfo.compare(startKey, endKey);
			// Keys are read downward from lower toward upper, so the range is empty unless lower
			// sorts strictly after upper; equal bounds also give an empty walk.
			if  (index <= 0) {
				this.node = null;
				return;
			}
		}

		if (range.lower != null) {
			seekNode(startKey, current);
		} else {
			// Without a lower bound, the walk starts at the last key of the current node's leaf.
			node = current.asLeaf();
			this.index = node.keys.size()-1;
		}

	}
	
	

	private LeafNode2 readNode(long blockPtr) {
		LeafNode2 node = (LeafNode2) tree.loadNodeAtRoot(blockPtr);
		if (node==null)
			throw new RuntimeException("node == null, cannot read node with ts");
		return node;
	}
	private void seekNode(IdxKey key, Node2 n) {
		node = (LeafNode2) n.findLeaf(key);
		node = readNode(node.blockPtr);
		
		// With keys [10, 20, 30], missing key 25 has insertion point 2, so index becomes 1 (key
		// 20). Key 20 gives 1 when inclusive and 0 when exclusive. Key 5 gives -1, meaning no
		// usable key in this leaf.
		int index = Collections.binarySearch(node.keys, key, tree.pageInfo);
		this.index = (index >= 0) ? index : -index - 1;

		if (index<0) {
			this.index--;
		} else if (range.lowerPolicy == RangePolicy.EXCLUSIVE) {
			this.index--;
		}
		
		
	}

	public ReverseRangeIterator(TreeController tree, ArrayList<LongPairKey> path ) {
		this.tree = tree;
		this.path = path;
		Node2 current = tree.currentNode();

		if (current.blockPtr == TreeController.UNSET_POSITION) {
			this.node = (LeafNode2) current;
			return;
		}
		
		// Without a range, the starting leaf is reread through loadNodeAtRoot and index starts at
		// its last key.
		node = current.asLeaf();
		node = readNode(node.blockPtr);
		if (node!=null) {
			this.index = node.keys.size() - 1;
		}
		
	}

	public LeafNode2 next() {
		if (node == null )
			throw new NoSuchElementException("node == null");
		
		LeafNode2 result = node;
		
		// A negative prev pointer marks the leftmost leaf, after which hasNext is false.
		if (node.prev >= 0) {
			node = readNode(node.prev);
		} else {
			node = null;
		}
		
		// update the path
		if (path != null) {
			long ts = this.tree.currentTimestamp();
			LongPairKey bk = new LongPairKey(ts, result.blockPtr);
			this.path.add(bk);
		}
		return result;
	}

	public boolean hasNext() {
		if (node != null)
			return true;
		return false;
	}

}
