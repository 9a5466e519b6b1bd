/*
 * Prints a B-tree's keys node by node in breadth-first order, printing the entity data each key
 * refers to. walkTree drives the traversal and hands every node's key list to printKeys. printKeys
 * resolves each key's entity pointer through the page accessor's pointer table and prints the data
 * found there. The walk ends with a summary of node and key counts.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class TreeNodePrinter {
	PrintEntityByOffset printer = new PrintEntityByOffset();
	private PageAccessor table;
	private Bucket bucket;
	public int keyCount = 0;
	
	public TreeNodePrinter(PageAccessor c){
		table = c;
		bucket = c.bucketTable;
	}
	
	public void printNode(long p) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor BtreeController() is undefined\n\tnode_reader cannot be resolved to a variable\n\tNodeReader cannot be resolved to a type\n\tds_controller cannot be resolved or is not a field\n\tnode_reader cannot be resolved or is not a field\n\tnode_reader cannot be resolved to a variable\n\tThe method init(null, ANode) is undefined for the type BtreeController\n");
	}
	
	private void walkTree(TreeController tc, Node2 root) throws IOException {
		
		if (root == null)
			throw new RuntimeException("(root == null)");
		
		// inodeCount counts every visited node, whether branch or leaf, while the two Bfs counters
		// split that total by kind.
		int inodeCount = 0;
		int inodeBfsCount = 0;
		int leafBfsCount = 0;
		
		Queue<Long> q 	= new LinkedList<Long>(); 
		
		q.add(root.blockPtr);
		
		while (!q.isEmpty() ) {
			
			Long pos = (Long) q.remove();
			Node2 c = tc.nodeOrLoad( pos );
			
			/*
			 * MixedNode 
			 */
			if (c instanceof BranchNode){
				inodeBfsCount++;
				BranchNode mc = (BranchNode) c;
				q.addAll( mc.childPtrs );
				
				printKeys(mc.keys);
			}
			
			/*
			 * LeafNode
			 */
			else if (c instanceof LeafNode2) {
				leafBfsCount++;
				LeafNode2 ln = (LeafNode2) c;
				this.keyCount += ln.keys.size();
				
				printKeys(ln.keys);
			}
			
			else {
				throw new RuntimeException("c.getClass()"+c.getClass());
			}
			
			inodeCount++;
		}
		
		// For a root branch over two leaves holding 3 and 4 keys, starting with keyCount at 0,
		// this prints "nodes 3=1+2, keys: 7". Only leaf keys count toward keyCount, and it keeps
		// growing across walks.
		System.out.println("nodes "+ inodeCount +"="+ inodeBfsCount + "+"+ leafBfsCount +", keys: "+keyCount);
		
	}
	
	private void printKeys(ArrayList<AKey> keys) throws IOException {
		/* Fetch data from entity */
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			
			// The value allocatePointer returns for the key's entity pointer becomes the offset
			// that print_entity_data reads from the datastore.
			long ptr_offset = table.pointerTable.allocatePointer(k.ptr_entity);
			
			printer.print_entity_data(table.datastore, ptr_offset );
		}
	}
}
