/*
 * Walks value leaf nodes of a tree, starting from a leaf chosen by a query range or from the last
 * leaf, and following each leaf's prev link until it is negative. The constructor positions node
 * and index once; next() hands out the current leaf and loads its predecessor, so callers
 * alternate hasNext() and next(). An empty tree yields its single leaf, and a range whose start
 * compares below its end yields nothing.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.key.AKey;
import java.util.NoSuchElementException;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.kv.KvQuery;
import com.evnovo.kvs.store.query.RangePolicy;

import java.util.Collections;

public class NodeRangeIterator implements NodeIterator {

	
	
	private TreeController tree;
	public KvQuery.Range range;
	
	
	/**
	 * Slot within the starting leaf; -1 until positioned, and seek() can leave it at -1 when no
	 * key in the leaf qualifies.
	 */
	public int index=-1;
	public AKey start=null;
	public AKey end=null;
	
	
	
	public int direction=FORWARD;
	
	private ValueLeafNode node;
		
	int counter;
	
	
	
	public NodeRangeIterator(TreeController tree, KvQuery.Range range) {
		this.tree=tree;
		this.range=range;
		Node2 c=tree.currentNode();
		
		// tree is empty
		if(c.blockPtr==TreeController.UNSET_POSITION) {
			node=(ValueLeafNode)c.firstLeaf();
			return;
		}
		
		
		if(range.from!=null) {
			start=range.from;
		}
		if(range.to!=null) {
			end=range.to;
		}	
		
		if(start!=null && end!=null) {
			// Nothing to visit when start compares below end under the page comparator; node stays
			// null, so hasNext() is false at once.
			if(tree.pageInfo.compare(start, end)<0) {
				node=null;
				return;
			}
		}
		
			
		
		if(range.from!=null) {
			seek(start, c);			
		}else {
			node=(ValueLeafNode)c.lastLeaf(); // take last leaf node
			index=node.keys.size()-1;

		}
		
	
	}

	

	
	/**
	 * Reads the leaf at ts through a different tree call for each direction, and throws on a null
	 * result, so next() never ends silently on a missing node.
	 */
	private ValueLeafNode loadNode(long ts) {
		ValueLeafNode node=null;
		if(direction==FORWARD) {
			node=(ValueLeafNode)tree.loadNodeAtRoot(ts);
		}else if(direction==BACKWARD) {
			node=(ValueLeafNode)tree.nodeOrLoad(ts);
		}
		
		if(node==null) {
			throw new RuntimeException("node == null, cannot read node with ts");
		}
		return node;
	}
	
	
	
	private void seek(AKey key, Node2 c) {
		node=(ValueLeafNode)c.findLeaf(key);
		int position=Collections.binarySearch(node.keys, key, tree.pageInfo);
		// Not found: the insertion point minus one is the last key ordered before the target, e.g.
		// with keys ordered [10,20,30] and target 25, position -3 gives index 2, then 1. Found
		// with an exclusive lower bound steps back one, e.g. 20 found at 1 becomes 0.
		index=position>=0 ? position : -position-1;
		
		if(position<0){
			index--;
		}else{
			if(range.policy1==RangePolicy.EXCLUSIVE) {
				index--;
			}
		}
		
	}
	
	

	
	
	public NodeRangeIterator(TreeController tree) {
		this.tree=tree;
		Node2 c=tree.currentNode();
		
		if(c.blockPtr==TreeController.UNSET_POSITION) {
			node=(ValueLeafNode)c;
			return;
		}
			
		
		node=(ValueLeafNode)c.lastLeaf(); // take last leaf node
		if(node!=null) {
			index=node.keys.size()-1;	
		}
		
		
	}







	@Override
	public ValueLeafNode next() {
		if(node==null) {
			throw new NoSuchElementException("node == null");
		}
		
		
		ValueLeafNode res=node;
		
		
	
		// A negative prev marks the end of the chain.
		if(node.prev>=0){
			node=loadNode(node.prev);
		}else{
			node=null;
		}
				
		
		return res;
	}




	@Override
	public boolean hasNext() {
		if(node!=null){
			return true;
		}
		return false;
	}

}
