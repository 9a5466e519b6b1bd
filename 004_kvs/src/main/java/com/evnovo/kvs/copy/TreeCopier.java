/*
 * Copies one B-tree per call from a tree controller into this copier's bucket, laying out its
 * nodes contiguously in breadth-first order from a given start offset. Branches take inodeSize
 * bytes and leaves take leafSize bytes. Each branch's child pointers are replaced with offsets
 * handed out in the order the children are queued, so every node is later written exactly where
 * its parent points. Leaf sibling links are rebuilt during writing, entity pointers in keys are
 * remapped when a pointer map is given, and per-tree counts are returned and added to a running
 * total.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.ptrtable.PairPtrTable;
import com.evnovo.kvs.ds.ptrtable.SinglePtrTable;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class TreeCopier {
	private PrintEntityByOffset printer = new PrintEntityByOffset();
	
	private Bucket bucket;

	/**
	 * Maps old entity pointers to new ones; a null map disables key remapping, as
	 * PartitionCopyState passes.
	 */
	private PointerTable pointerMap;
	public boolean commonMode = false;
	PageAccessor table;
	/**
	 * Counts remapped keys over every tree this instance copies and is never reset.
	 */
	public int entityCount;
	public OffsetTranslator offsets;
	private CopyStats2 total;

	private long nextOffset = 0;
	
	public TreeCopier(PageAccessor c, PointerTable map){
		table = c;
		bucket = c.bucketTable;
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
	public CopyStats2 copyTree(TreeController tc, long cmnOffset) {
	
		Node2 root = tc.currentNode();

		if (root == null)
			throw new RuntimeException("(root == null)");
		
		// A root without a position is rejected, so an empty tree cannot be copied.
		if (root.blockPtr == TreeController.UNSET_POSITION)
			throw new RuntimeException("(tc.root.position == BtreeController.EMPTY_ROOT)");

		
		int inodeSize = tc.getSlotCount();
		int leafSize = tc.getLeafSlots();
		CopyStats2 stats = new CopyStats2(inodeSize, leafSize);

		// A lone root leaf is the whole tree, so it must have no sibling.
		if (root instanceof LeafNode2) {
			LeafNode2 r = (LeafNode2) root;
			if (r.next != -1)
				throw new RuntimeException("(n1.next != -1)");
		}
		
		/*
		 * Algorithm:
		 *  Breadth-first walk; each node is written at the next free
		 *  offset and its children get consecutive offsets.
		 */
		
		long offset = cmnOffset;
		// This is the next offset to give a child; the root's slot comes first. With cmnOffset 0
		// and inodeSize 256, the first children start at 256. For a root leaf the value is never
		// used.
		long keyOffset = cmnOffset + inodeSize;
		if (this.isLeaf(root) )
			keyOffset += leafSize;
		
		Queue<Long> q 	= new LinkedList<Long>(); 
		
		
		
		// The queue holds source block positions, and each node is loaded through the controller
		// when dequeued.
		q.add(root.blockPtr);
		LeafNode2 cl = null;
		
		while (!q.isEmpty() ) {
			
			Long pos = (Long) q.remove();
			Node2 c = tc.nodeOrLoad( pos );
			
			
			/*
			 * BranchNode 
			 */
			if (c instanceof BranchNode){
				
				stats.inodeCount++;
				BranchNode mc = (BranchNode) c;
				// Old child positions are queued before childPtrs is overwritten, since the walk
				// must still read the children from the source.
				q.addAll( mc.childPtrs );
				
				// Calculate new children offsets
				int size = inodeSize;
				// Child size is judged from the first child only, so all children of a branch must
				// be of one kind; otherwise the handed-out offsets drift from where nodes are
				// written.
				if (this.isLeaf( mc.childAt(0) ))
					size = leafSize; 

				// Update children
				mc.childPtrs = this.buildOffsets( keyOffset, size, mc.childPtrs.size() );
				// For example, with keyOffset 256, leafSize 128 and 3 children, the children get
				// 256, 384 and 512, and keyOffset becomes 640.
				keyOffset += size*mc.childPtrs.size();
				
				// Update keys (keys are always transfered together)
				remapKeys( mc.keys );
				
				// -> Update node with new children pointers
				Block rec = writeNode(tc, mc, inodeSize);
				// offset equals the slot the parent assigned, because writes follow the same
				// breadth-first order in which offsets were handed out.
				bucket.writeBlock(offset, rec.data);
				offset += inodeSize;
			}
			/*
			 * Leaf 
			 */
			else if (c instanceof LeafNode2){
				stats.leafCount++;
				LeafNode2 ln = (LeafNode2) c;
				stats.keyCount += ln.keys.size();
				
				// Get keys (payload)
				remapKeys( ln.keys );
				
				
				// Write leaf, set next (write prev node)
				if (cl != null){
					// -> Set next
					ln.prev = offset;
					// Each leaf is written one step late. The previous leaf gets next set to the
					// slot the current leaf will take, and the current leaf's prev is set to the
					// previous leaf's slot. The first leaf keeps its prev as loaded.
					cl.next = offset + leafSize;
					// -> Write record	
					Block rec = writeNode(tc, cl, leafSize);
					bucket.writeBlock(offset, rec.data);	
					offset += leafSize;
				}
				
				cl = ln;
			}
			
			else {
				// Only BranchNode and LeafNode2 nodes can be walked.
				throw new RuntimeException("c.getClass()"+c.getClass());
			}
			
			stats.bfsCount++;
			
		} //.next
		
		/* Write last leaf */
		if (cl != null){
			// -> Set next
			cl.next = -1;
			// -> Write record
			Block rec = writeNode(tc, cl, leafSize);
			// For example, a root branch at 0 (inodeSize 256) with leaves A and B (leafSize 128)
			// writes A at 256 with next 384, then B at 384 with next -1.
			bucket.writeBlock(offset, rec.data);
		}
		
		addTotal(stats);
		return stats;
	}
	

	private void printKeys(ArrayList<AKey> keys) {
		/* Fetch data from entity */
		for (int i = 0; i < keys.size(); i++) {
			IdxKey k = (IdxKey) keys.get(i);
			
			long new_pointer = k.ptr_entity;
			long offset = table.pointerTable.allocatePointer(k.ptr_entity);

			System.out.println("TreeCopy, new pointer: " + new_pointer );
			System.out.println("TreeCopy, offset: " + offset);
			
			printer.print_entity_data(table.datastore, offset);
			
		}
	}
	
	// -> Both pointer map
	private void printOldNewKeys(PageAccessor src, ArrayList<AKey> keys)  {
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			
			long old_pointer = k.ptr_entity;
			long old_offset = src.pointerTable.allocatePointer( k.ptr_entity );
			
			long new_pointer = pointerMap.allocatePointer( k.ptr_entity );
			long new_offset = table.pointerTable.allocatePointer( new_pointer );
			
			System.out.println("tree_copy old: "+old_pointer+"/"+old_offset+", new: "+new_pointer+"/"+new_offset);
			
			printer.print_entity_data(table.datastore, new_offset);
			
		}
	}
	/* Print pointer (path: source table) */
	private void printPointerKeys(PageAccessor src, ArrayList<AKey> keys)  {
		PointerTable map = src.pointerTable;
		
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			
			long new_pointer = k.ptr_entity;
			long offset = map.allocatePointer( k.ptr_entity );

			System.out.println("TreeCopy, old pointer: " + new_pointer );
			System.out.println("TreeCopy, offset: " + offset);
			
			printer.print_entity_data(src.datastore, offset);
			
		}
	}
	
	private void remapKeys(ArrayList<AKey> keys)  {
		// Without a map, keys keep their pointers and entityCount is not changed.
		if (pointerMap == null)
			return;
		for(int i = 0; i < keys.size(); i++){
			IdxKey k = (IdxKey) keys.get(i);
			remapKey( k );
		}
	}

	
	private void remapKey(IdxKey k)  {
		long p = pointerMap.allocatePointer( k.ptr_entity );
		k.ptr_entity = p;
		entityCount++;
		
		// A mapped pointer of 0 or below stops the copy, but the key has already been rewritten
		// and counted by then.
		if (p == 0)
			throw new RuntimeException("(p == 0)");
		
		if (p <= 0)
			throw new RuntimeException("(p <= 0)");
	}
	
	
	/**
	 * Returns asize offsets beginning at offset, spaced key_size apart.
	 */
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

	

	private boolean isLeaf(Node2 nodeStruct) {
		if (nodeStruct instanceof LeafNode2){
			return true;
		}
		return false;
	}

	private void copyEntityKey(IdxKey k) throws IOException {
		long p = -1;
		
		/* Reindex pointer using new offset 
		 * 
		 * ptbl = long[] - pointer[offset] 
		 * vs
		 * ptbl = long[] - pointer[size, offset]
		 * 
		 * 
		 */
		if (pointerMap.store instanceof PairPtrTable){
			long[] m = pointerMap.store.readPair(k.ptr_entity);
			long offset = m[1]; 
			p = m[0];
			if (offset != Long.MAX_VALUE)
				throw new DatastoreException("missing entity pointer");
			k.ptr_entity = p; 
		}
		
		if (pointerMap.store instanceof SinglePtrTable){

			System.out.println("p_table_tmp.ptbl_name: "+ pointerMap.getPath() );
			System.out.println("ctx_copy.p_table_controller.ptbl_name: "+table.pointerTable.getPath() );
			
			System.out.println("old pointer: "+k.ptr_entity);
			p = this.pointerMap.allocatePointer( k.ptr_entity );
			k.ptr_entity = p;
			
			long new_offset = table.pointerTable.allocatePointer( p );

			System.out.println("new pointer: " + p);
			System.out.println("offset: " + new_offset);
			
			
			printer.print_entity_data(table.datastore, new_offset);
		}

		if (p == 0)
			throw new RuntimeException("(p == 0)");
		
	}

	private Block writeNode(TreeController tc, Node2 node, int size) {
		// Checks run from LeafNode to BranchNode to ValueLeafNode; any other node is cast to
		// LeafNode2 and written as an overflow block.
		if (node instanceof LeafNode)
			return tc.blockFactory.createLeafBlock((LeafNode) node, size, nextOffset);
		if (node instanceof BranchNode)
			return tc.blockFactory.createBranchBlock((BranchNode) node, size, nextOffset);
		if (node instanceof ValueLeafNode)
			return tc.blockFactory.createDataBlock((ValueLeafNode) node, size, nextOffset);
		return tc.blockFactory.createOverflowBlock((LeafNode2) node, size, nextOffset);
	}

	private void addTotal(CopyStats2 s) {
		// The first stats fix the total's sizes; later trees only add their counts.
		if (total == null)
			total = new CopyStats2(s.keySize, s.leafSize);
		total.inodeCount += s.inodeCount;
		total.leafCount += s.leafCount;
		total.bfsCount += s.bfsCount;
		total.keyCount += s.keyCount;
	}

	public void printStats() {
		if (total != null)
			total.printStats();
	}

}
