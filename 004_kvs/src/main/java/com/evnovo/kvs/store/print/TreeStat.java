/*
 * Gathers and prints structural statistics for one B-tree reached through an IndexQuery.
 * test_2_dfs zeroes the shared counters and walks every node with dfs, then copies the counts and
 * the lowest and highest node block positions into a DFSResult. block_check scans raw storage
 * between two offsets and tallies blocks by type code. test_2_leafs follows the leaf chain from
 * the first leaf. The dfs counters are instance fields, so interleaved walks on one instance mix
 * their totals.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.cursor.IndexQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TreeStat {

	/**
	 * Supplies the root node, the node loader (context.nodeOrLoad) and the raw bucket that every
	 * walk reads from.
	 */
	IndexQuery ksc;
	public int dfs_n_count = 0;
	public int dfs_inode_count = 0;
	public int dfs_leaf_count = 0;
	/**
	 * Only dfs adds to this, and test_2_dfs does not zero it, so it sums leaf keys over every dfs
	 * call on this instance; DFSResult does not carry it.
	 */
	public int dfs_key_count = 0;
	
	/**
	 * Start at opposite extremes so the first visited node sets both.
	 */
	long min_node_position = Long.MAX_VALUE;
	long max_node_position = Long.MIN_VALUE;
	

	
	public TreeStat(IndexQuery ksc) throws IOException {
		this.ksc = ksc;
		
	}
	
	public void tree_stat() throws IOException{
		
 		test_2_dfs();
		if(ksc.getRootNode() instanceof LeafNode2){
			return;
		}
	}
	



	public DFSResult test_2_dfs () throws IOException{
		System.out.println("===========================DFS==========================");
		
		// dfs only increments these and is public, so they are zeroed here to keep earlier walks
		// from being counted again.
		dfs_n_count = 0;
		dfs_inode_count = 0;
		dfs_leaf_count = 0;
		min_node_position = Long.MAX_VALUE;
		max_node_position = Long.MIN_VALUE;
		
		System.out.println("ROOT POSITION: "+ksc.getRootPointer());
		dfs(ksc.getRootNode());
		System.out.println("dfs_n_count: "+dfs_n_count);
		System.out.println("dfs_inode_count: "+dfs_inode_count);
		System.out.println("dfs_leaf_count: "+dfs_leaf_count);
		System.out.println("min_node_position: "+min_node_position);
		System.out.println("max_node_position: "+max_node_position);
		
		DFSResult r = new DFSResult();
		r.dfs_n_count = dfs_n_count;
		r.dfs_inode_count = dfs_inode_count;
		r.dfs_leaf_count = dfs_leaf_count;
		r.min_node_position = min_node_position;
		r.max_node_position = max_node_position;
		return r;
	}
	
	/**
	 * The byte at block_position goes to context.nodeSize, which yields a length or -1; on -1 this
	 * returns null, otherwise it reads that many bytes from the same position, leading byte
	 * included.
	 */
	private byte[] read_block_data(long block_position) throws IOException {
    byte pagePointer = ksc.context.bucket.readByte(block_position);
    if(ksc.context.nodeSize(pagePointer) == -1){
      return null;
    }

    int nkeys = ksc.context.nodeSize(pagePointer);
    return ksc.context.bucket.readBytes(block_position, nkeys);
  }


  /**
   * n_used_blocks counts every parsed block, so it exceeds the sum of the typed tallies when a
   * type code matches none of the five checks.
   */
  public class BlockCheckResult{
		int n_used_blocks = 0;
		int n_inode_blocks = 0;
		int n_leaf_blocks = 0;
		int n_leaf_with_values_blocks = 0;
		
		int n_free_blocks_inode = 0;
		int n_free_blocks_leaf = 0;
		
		int n_null_blocks = 0;
		
		public void print(){
			System.out.println("n_used_blocks: "+n_used_blocks);
			System.out.println("n_inode_blocks: "+n_inode_blocks);
			System.out.println("n_leaf_blocks: "+n_leaf_blocks);
			System.out.println("n_leaf_with_values_blocks: "+n_leaf_with_values_blocks);
			System.out.println("n_free_blocks_inode: "+n_free_blocks_inode);
			System.out.println("n_free_blocks_leaf: "+n_free_blocks_leaf);
			System.out.println("n_null_blocks: "+n_null_blocks);
		}
	}
	
	public class DFSResult{
		int dfs_n_count = 0;
		int dfs_inode_count = 0;
		int dfs_leaf_count = 0;
		
		long min_node_position = Long.MAX_VALUE;
		long max_node_position = Long.MIN_VALUE;
		
		public void print(){
			
			System.out.println("=============================== PRINT DFS RESULT================================");
			System.out.println("dfs_n_count: "+dfs_n_count);
			System.out.println("dfs_inode_count: "+dfs_inode_count);
			System.out.println("dfs_leaf_count: "+dfs_leaf_count);
			System.out.println("min_node_position: "+min_node_position);
			System.out.println("max_node_position: "+max_node_position);
		}
	}
	/**
	 * Parsed blocks advance the position by their own byte length, unreadable ones by the bucket's
	 * block size. The step count is fixed up front by 512-byte units: begin 0 and end 1024 give
	 * (1024 + 512) / 512 = 3 steps, whatever the real block sizes.
	 */
	public BlockCheckResult block_check(long begin_blk, long end_blk) throws IOException{
		System.out.println("===========================BLOCK CHECK=========================");
	
		int _block_size = 512;
		long n_blocks = (end_blk - begin_blk + _block_size) / _block_size;
		
		long block_begin = begin_blk;
		int n_used_blocks = 0;
		int n_inode_blocks = 0;
		int n_leaf_blocks = 0;
		int n_leaf_with_values_blocks = 0;
		
		int n_free_blocks_inode = 0;
		int n_free_blocks_leaf = 0;
		
		int n_null_blocks = 0;
		for(int i=0;i<n_blocks;i++){
			Block block = null;
			byte[] value = read_block_data(block_begin);
			if(value != null){
				block = BlockFactory.parseBlock(value);
			}
			// Reached when read_block_data returned null or parseBlock returned null.
			if(block == null){
				n_null_blocks++;
				System.out.println("null_block at: "+block_begin);
				block_begin = block_begin+ksc.context.bucket.blockSize();
			}else{
				n_used_blocks++;
				
				if(block.type == 50){
					n_inode_blocks++;
				}
				if(block.type == 55){
					n_leaf_blocks++;
				}
				if(block.type == 56){
					n_leaf_with_values_blocks++;
				}
				if(block.type == (byte)60){
					n_free_blocks_inode++;
				}
				if(block.type == (byte)61){
					n_free_blocks_leaf++;
				}
				block_begin = block_begin+value.length;
			}
		}
		
		BlockCheckResult result = new BlockCheckResult();
		result.n_used_blocks = n_used_blocks;
		result.n_inode_blocks = n_inode_blocks;
		result.n_leaf_blocks = n_leaf_blocks;
		result.n_leaf_with_values_blocks = n_leaf_with_values_blocks;
		
		result.n_free_blocks_inode = n_free_blocks_inode;
		result.n_free_blocks_leaf = n_free_blocks_leaf;
		
		result.n_null_blocks = n_null_blocks;
		
		return result;
	}

	/**
	 * Pre-order recursion: count the node, widen the min/max position range, then recurse into
	 * each child in childPtrs order, loaded through nodeOrLoad, so stack depth equals tree height.
	 */
	public void dfs(Node2 root) throws IOException {
		dfs_n_count++;
		
		if(root.blockPtr < min_node_position){
			min_node_position = root.blockPtr;
		}
		if(root.blockPtr > max_node_position){
			max_node_position =root.blockPtr;
		}
		
		if(root instanceof BranchNode){
			dfs_inode_count++;
			BranchNode in = (BranchNode)root;
			for(int r=0;r < in.childPtrs.size(); r++){
				long cpos = in.childPtrs.get(r);
				dfs(ksc.context.nodeOrLoad(cpos));
				
			}
		}
		if(root instanceof LeafNode2){
			dfs_leaf_count++;

			System.out.println("root.keys.size(): "+root.keys.size());
			dfs_key_count += root.keys.size();
			LeafNode2 l = (LeafNode2)root;
			System.out.println("l.next: "+l.next);
		}
	}
	
	public int key_count(IndexQuery ksc) throws IOException{
		int key_cnt = 0;
		List<Node2> leafs = test_2_leafs(ksc);
		for(int i=0;i<leafs.size();i++){
			Node2 l = leafs.get(i);
			key_cnt += l.keys.size();
		}
		return key_cnt;
	}
	public int leaf_count(IndexQuery ksc) throws IOException{
		return test_2_leafs(ksc).size();
	}
	/**
	 * A root leaf gives a one-element list. Otherwise the walk starts at the branch root's
	 * firstLeaf and follows next until it is negative. Each chained node is cast to LeafNode2, so
	 * a next that points at a branch throws ClassCastException.
	 */
	public List<Node2> test_2_leafs(IndexQuery ksc) throws IOException{
		List<Node2> leaf_list = new ArrayList<Node2>();
		System.out.println("==================LEAFS======================================");
		System.out.println("ROOT KEYS: "+ksc.describeKeys(ksc.getRootNode().keys));
		if(ksc.getRootNode() instanceof LeafNode2){
			System.out.println("ROOT IS LRAAF");
			leaf_list.add(ksc.getRootNode());
			return leaf_list;
		}
		
		Node2 root = ksc.getRootNode();

		BranchNode inode = (BranchNode)root;
		root.first();
		root.last();
		Node2 begin_leaf = inode.firstLeaf();
		Node2 end_leaf = inode.lastLeaf();
		
		LeafNode2 begin_l = (LeafNode2)begin_leaf;
		LeafNode2 end_l = (LeafNode2)end_leaf;
		
		// walk the leaf chain from the first leaf
		LeafNode2 next = begin_l;
		while(next != null){
			leaf_list.add(next);
			if(next.next>=0){
				next = (LeafNode2)ksc.context.nodeOrLoad(next.next);
			}else{
				next = null;
			}
		}
		return leaf_list;
	}
}
