package com.evnovo.kvs.copy;

import com.evnovo.kvs.btree.IdxBlock;
import com.evnovo.kvs.btree.MixedIdxBlock;
import com.evnovo.kvs.btree.Node;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.bucket.BucketFile;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.Tree;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class TreeNodePrinter {
	PrintEntityByOffset printer = new PrintEntityByOffset();
	private BucketController table;
	private BucketFile bucket;
	public int keyCount = 0;
	
	public TreeNodePrinter(BucketController c){
		table = c;
		bucket = c.bucket;
	}
	
	public void printNode(long p) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor BtreeController() is undefined\n\tnode_reader cannot be resolved to a variable\n\tNodeReader cannot be resolved to a type\n\tds_controller cannot be resolved or is not a field\n\tnode_reader cannot be resolved or is not a field\n\tnode_reader cannot be resolved to a variable\n\tThe method init(null, ANode) is undefined for the type BtreeController\n");
	}
	
	private void walkTree(Tree tc, Node root) throws IOException {
		
		if (root == null)
			throw new RuntimeException("(root == null)");
		
		int inodeCount = 0;
		int inodeBfsCount = 0;
		int leafBfsCount = 0;
		
		Queue<Long> q 	= new LinkedList<Long>(); 
		
		q.add(root.position);
		
		while (!q.isEmpty() ) {
			
			Long pos = (Long) q.remove();
			Node c = tc.getNode( pos );
			
			/*
			 * MixedNode 
			 */
			if (c instanceof MixedIdxBlock){
				inodeBfsCount++;
				MixedIdxBlock mc = (MixedIdxBlock) c;
				q.addAll( mc.children );
				
				printKeys(mc.keys);
			}
			
			/*
			 * LeafNode
			 */
			else if (c instanceof IdxBlock) {
				leafBfsCount++;
				IdxBlock ln = (IdxBlock) c;
				this.keyCount += ln.keys.size();
				
				printKeys(ln.keys);
			}
			
			else {
				throw new RuntimeException("c.getClass()"+c.getClass());
			}
			
			inodeCount++;
		}
		
		System.out.println("nodes "+ inodeCount +"="+ inodeBfsCount + "+"+ leafBfsCount +", keys: "+keyCount);
		
	}
	
	private void printKeys(ArrayList<AKey> keys) throws IOException {
		/* Fetch data from entity */
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			
			long ptr_offset = table.getOffset(k.ptr_entity);
			
			printer.print_entity_data(table.datastore, ptr_offset );
		}
	}
}
