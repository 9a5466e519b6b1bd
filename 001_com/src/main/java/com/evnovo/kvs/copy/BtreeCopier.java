package com.evnovo.kvs.copy;

import com.evnovo.kvs.btree.IdxBlock;
import com.evnovo.kvs.btree.MixedIdxBlock;
import com.evnovo.kvs.btree.Node;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.PointerMap;
import com.evnovo.kvs.ds.bucket.BucketFile;
import com.evnovo.kvs.ds.pointer.PageStore;
import com.evnovo.kvs.ds.pointer.PointerTable;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.Tree;
import com.evnovo.kvs.record.InodeRecord;
import com.evnovo.kvs.record.LeafRecord;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class BtreeCopier {
	private PrintEntityByOffset printer = new PrintEntityByOffset();
	
	private BucketFile bucket;

	private PointerMap pointerMap;
	public boolean finished = false;
	BucketController table;
	public int depth;
	public OffsetRemapper stats;

	private long nextOffset = 0;
	
	public BtreeCopier(BucketController c, PointerMap map){
		table = c;
		bucket = c.bucket;
		pointerMap = map;

	}
	
	/**
	 * copyTree
	 * 
	 * - Not recursive
	 *   + Remap
	 *   + Write
	 * 
	 * 
	 */
	public CopyStats2 copyTree(IndexCursor indexCursor, long cmnOffset) {
	
		Tree tc = indexCursor.tree;
		
		Node root = tc.getRoot();

		if (root == null)
			throw new RuntimeException("(root == null)");
		
		if (root.position == Tree.EMPTY_ROOT)
			throw new RuntimeException("(tc.root.position == BtreeController.EMPTY_ROOT)");

		
		int inodeSize = tc.getInodeSize();
		int leafSize = tc.getLeafSize();
		CopyStats2 stats = new CopyStats2(inodeSize, leafSize);

		if (root instanceof IdxBlock) {
			IdxBlock r = (IdxBlock) root;
			if (r.next != -1)
				throw new RuntimeException("(n1.next != -1)");
		}
		
		/*
		 * Algorithm:
		 *  Breadth-first walk; each node is written at the next free
		 *  offset and its children get consecutive offsets.
		 */
		
		long offset = cmnOffset;
		long keyOffset = cmnOffset + inodeSize;
		if (this.isLeaf(root) )
			keyOffset += leafSize;
		
		Queue<Long> q 	= new LinkedList<Long>(); 
		
		
		
		q.add(root.position);
		IdxBlock cl = null;
		
		while (!q.isEmpty() ) {
			
			Long pos = (Long) q.remove();
			Node c = tc.getNode( pos );
			
			
			/*
			 * MixedIdxBlock 
			 */
			if (c instanceof MixedIdxBlock){
				
				stats.inodeCount++;
				MixedIdxBlock mc = (MixedIdxBlock) c;
				q.addAll( mc.children );
				
				// Calculate new children offsets
				int size = inodeSize;
				if (this.isLeaf( mc.getChild(0) ))
					size = leafSize; 

				// Update children
				mc.children = this.buildOffsets( keyOffset, size, mc.children.size() );
				keyOffset += size*mc.children.size();
				
				// Update keys (keys are always transfered together)
				remapKeys( mc.keys );
				
				// -> Update node with new children pointers
				InodeRecord rec = tc.nodeWriter.writeNode(mc, inodeSize, nextOffset);
				bucket.put(offset, rec.cursor);
				offset += inodeSize;
			}
			/*
			 * Leaf 
			 */
			else if (c instanceof IdxBlock){
				stats.leafCount++;
				IdxBlock ln = (IdxBlock) c;
				stats.keyCount += ln.keys.size();
				
				// Get keys (payload)
				remapKeys( ln.keys );
				
				
				// Write leaf, set next (write prev node)
				if (cl != null){
					// -> Set next
					ln.offset = offset;
					cl.next = offset + leafSize;
					// -> Write record	
					LeafRecord rec = tc.nodeWriter.writeNode(cl, leafSize, nextOffset);
					bucket.put(offset, rec.cursor);	
					offset += leafSize;
				}
				
				cl = ln;
			}
			
			else {
				throw new RuntimeException("c.getClass()"+c.getClass());
			}
			
			stats.bfsCount++;
			
		} //.next
		
		/* Write last leaf */
		if (cl != null){
			// -> Set next
			cl.next = -1;
			// -> Write record
			LeafRecord rec = tc.nodeWriter.writeNode(cl, leafSize, nextOffset);
			bucket.put(offset, rec.cursor);
		}
		
		
		return stats;
	}
	

	private void printKeys(ArrayList<AKey> keys) {
		/* Fetch data from entity */
		for (int i = 0; i < keys.size(); i++) {
			IdxKey k = (IdxKey) keys.get(i);
			
			long new_pointer = k.ptr_entity;
			long offset = table.pointerMap.getOffset(k.ptr_entity);

			System.out.println("TreeCopy, new pointer: " + new_pointer );
			System.out.println("TreeCopy, offset: " + offset);
			
			printer.print_entity_data(table.datastore, offset);
			
		}
	}
	
	// -> Both pointer map
	private void printOldNewKeys(BucketController src, ArrayList<AKey> keys)  {
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			
			long old_pointer = k.ptr_entity;
			long old_offset = src.pointerMap.pointerTable.getOffset( k.ptr_entity );
			
			long new_pointer = pointerMap.getOffset( k.ptr_entity );
			long new_offset = table.pointerMap.getOffset( new_pointer );
			
			System.out.println("tree_copy old: "+old_pointer+"/"+old_offset+", new: "+new_pointer+"/"+new_offset);
			
			printer.print_entity_data(table.datastore, new_offset);
			
		}
	}
	/* Print pointer (path: source table) */
	private void printPointerKeys(BucketController src, ArrayList<AKey> keys)  {
		PointerMap map = src.pointerMap;
		
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			
			long new_pointer = k.ptr_entity;
			long offset = map.getOffset( k.ptr_entity );

			System.out.println("TreeCopy, old pointer: " + new_pointer );
			System.out.println("TreeCopy, offset: " + offset);
			
			printer.print_entity_data(src.datastore, offset);
			
		}
	}
	
	private void remapKeys(ArrayList<AKey> keys)  {
		
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			remapKey( k );
		}
	}

	
	private void remapKey(IdxKey k)  {
		long p = pointerMap.getOffset( k.ptr_entity );
		k.ptr_entity = p;
		
		if (p == 0)
			throw new RuntimeException("(p == 0)");
		
		if (p <= 0)
			throw new RuntimeException("(p <= 0)");
	}
	
	
	private ArrayList<Long> buildOffsets(long offset, int key_size, int asize){

		long current = offset;
		ArrayList<Long> offsets = new ArrayList<Long>(asize);
		for(int i = 0; i < asize; i++){
			offsets.add(current);
			current += key_size;
		}
		return offsets;
	}

	

	private void printPointers(ArrayList<AKey> keys) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			sb.append(k.ptr_entity);
			sb.append(", ");
		}
		System.out.println(sb);
	}

	

	private boolean isLeaf(Node nodeStruct) {
		if (nodeStruct instanceof IdxBlock){
			return true;
		}
		return false;
	}

	private void copyEntityKey(IdxKey k) throws IOException, IndexErrorException {
		long p = -1;
		
		/* Reindex pointer using new offset 
		 * 
		 * ptbl = long[] - pointer[offset] 
		 * vs
		 * ptbl = long[] - pointer[size, offset]
		 * 
		 * 
		 */
		if (pointerMap.pointerTable instanceof PointerTable){
			long[] m = pointerMap.pointerTable.readPair(k.ptr_entity);
			long offset = m[1]; 
			p = m[0];
			if (offset != Long.MAX_VALUE)
				throw new IndexErrorException("missing entity pointer");
			k.ptr_entity = p; 
		}
		
		if (pointerMap.pointerTable instanceof PageStore){

			System.out.println("p_table_tmp.ptbl_name: "+ pointerMap.getName() );
			System.out.println("ctx_copy.p_table_controller.ptbl_name: "+table.pointerMap.getName() );
			
			System.out.println("old pointer: "+k.ptr_entity);
			p = this.pointerMap.getOffset( k.ptr_entity );
			k.ptr_entity = p;
			
			long new_offset = table.pointerMap.getOffset( p );

			System.out.println("new pointer: " + p);
			System.out.println("offset: " + new_offset);
			
			
			printer.print_entity_data(table.datastore, new_offset);
		}

		if (p == 0)
			throw new RuntimeException("(p == 0)");
		
	}

}
