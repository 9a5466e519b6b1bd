/*
 * Writes a key-value B-tree into a bucket as contiguous blocks in breadth-first order from a given
 * start, using wide branch nodes and leaf pages. Each branch's children are renumbered to the
 * offsets they will be written at, and leaves are chained by prev and next offsets. Keys are
 * counted but not changed. The returned CopyStats2 carries the counts, and the caller advances its
 * own start offset from it.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.block.IndexBlock;
import com.evnovo.kvs.block.ListBlock;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.kv.cursor.IndexCursor;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.page.WideBranchNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public final class KvBtreeCopier {


    private Bucket cache;
	private BucketContext node;

	private long offset;


    public KvBtreeCopier(BucketContext node) {
        this.offset = 0;

        this.node = node;
        this.cache = node.bucketStore;
    }

    
 	public final CopyStats2 copyTree(IndexCursor tc, long start) 
 			throws IOException
	{
		BTree t1 = tc.tree;
		
		Node2 root = t1.pageSource.root;
		// A root id equal to BTree.DEFAULT_TYPE marks an empty tree; IndexCopyJob checks for this
		// before calling, so such trees never reach this point from there.
		if (root.id == BTree.DEFAULT_TYPE) {
			throw new RuntimeException("(tc.root.position == BtreeController.EMPTY_ROOT)");
		}
		
		if (root == null) {
			throw new RuntimeException("(root == null)");
		}
		
		
		int inode_block_size1 = t1.typeInfo.getKeyCount();
		int leaf_block_size1 = t1.typeInfo.getPageCount();
		
		CopyStats2 ca = new CopyStats2(inode_block_size1, leaf_block_size1);

		// pos0: where the next node is written, pos1: where the next children start
		long pos0 = start; 
		long pos1 = start; 

		pos1 += inode_block_size1;

		// a leaf root also takes a leaf block
		boolean leaf = isLeafNode(root);
		if (leaf) {
			pos1 += leaf_block_size1;

		}

		Queue<Long> bfsQueue  = new LinkedList<Long>();
		
		bfsQueue.add(root.id);

		LeafPage last_leaf = null;


		while (!bfsQueue.isEmpty()) {
			// next node in breadth-first order
			Node2 c = t1.getNodeCurrent(bfsQueue.remove());

			// if inode
			if (c instanceof WideBranchNode) {
				ca.inodeCount++;

				WideBranchNode n1 = (WideBranchNode) c;
				// The original child ids are queued before the list is replaced with offsets;
				// otherwise the queue would hold offsets instead of ids.
				bfsQueue.addAll(n1.children);

				// update child offsets
				boolean leaf2 = isLeafNode(n1.childAt(0));
				// The first child's kind sets the block size for all children; with start 0, inner
				// size 4096 and leaf size 8192, three leaf children of a branch root get 4096,
				// 12288 and 20480.
				int block_size = leaf2 ? leaf_block_size1 : inode_block_size1;
				
				n1.children = makeOffsets(pos1, block_size, n1.children.size());
				
				pos1 += block_size * n1.children.size();
				
				// write new n1
				writeInner(n1, inode_block_size1, pos0);
				// update offset
				pos0 += inode_block_size1;
				
			} else if (c instanceof LeafPage) {
				
				ca.leafCount++;
				LeafPage n1 = (LeafPage) c;
				ca.keyCount += n1.keys.size();
				
				// link leaf nodes 
				if (last_leaf != null) {
					// Each leaf is held back until its successor appears, so its next offset is
					// known before it is written at pos0.
					n1.prev = pos0;
					last_leaf.next = pos0 + leaf_block_size1;

					writeLeaf(last_leaf, leaf_block_size1, pos0);
					
					// update offset
					pos0 += leaf_block_size1;
				}

				last_leaf = n1;
				
			} else { 
				throw new RuntimeException("c.getClass()" + c.getClass()); 
			}


			ca.bfsCount++;
		}

		if (last_leaf != null) {
			// The final leaf ends the chain with next -1.
			last_leaf.next = -1;
			writeLeaf(last_leaf, leaf_block_size1, pos0);
			
		}
		
		return ca;
	}

	
	private static ArrayList<Long> makeOffsets(long start, int step, int count) {
		long offset = start;

		ArrayList<Long> offsets = new ArrayList<Long>(count);

		for (int i = 0; i < count; i++) {
			offsets.add(offset);
			offset += step;
		}

		return offsets;
	}
	
  
	
	private static boolean isLeafNode(Node2 c) // Return boolean if leaf
	{
		boolean b = c instanceof LeafNode;
	  return b;
	}

	private void writeInner(WideBranchNode n, int inode_block_size1, long pos) throws IOException {
		// this.offset is 0 as set by the constructor and is passed unchanged to both encoders.
		IndexBlock cb = n.tree.blockFactory.encodeWideNode(n, inode_block_size1, this.offset);
		this.cache.writeAt(pos, cb.data);
	}
	
	private void writeLeaf(LeafPage n, int leaf_block_size1, long pos) throws IOException {
		ListBlock cb = n.tree.blockFactory.encodeListNode(n, leaf_block_size1, this.offset);
		this.cache.writeAt(pos, cb.data);
	}
	

}
