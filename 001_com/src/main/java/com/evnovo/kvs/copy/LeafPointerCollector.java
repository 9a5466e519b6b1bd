package com.evnovo.kvs.copy;

import com.evnovo.kvs.btree.IdxBlock;
import com.evnovo.kvs.btree.MixedIdxBlock;
import com.evnovo.kvs.btree.Node;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.bucket.BucketFile;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.Tree;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

public class LeafPointerCollector {
	PrintEntityByOffset printer = new PrintEntityByOffset();
	private BucketController table;
	private BucketFile bucket;
	public int keyCount = 0;

	/* All pointers which are used in the btree tree leaf nodes */
	public Set<Long> leafPointers;

	public LeafPointerCollector(BucketController c) throws IOException{
		table = c;
		bucket = c.bucket;


	}

	/**
	 * Collects the entity pointers of all leaf keys, then checks that
	 * every key of an inner node points to one of them.
	 *
	 * @param indexCursor
	 */
	public void collect(IndexCursor indexCursor) throws IOException {
		leafPointers = new TreeSet<Long>();

		Node root = indexCursor.getRoot();
		collectLeaves(indexCursor.tree, root);
		verifyInternalKeys(indexCursor.tree, root);
	}



	private void collectLeaves(Tree tc, Node root)  {
		if (root == null)
			throw new RuntimeException("(root == null)");

		Queue<Long> q 	= new LinkedList<Long>();

		q.add(root.position);

		while (!q.isEmpty() ) {

			Long pos = (Long) q.remove();
			Node c = tc.getNode( pos );

			/*
			 * MixedNode
			 */
			if (c instanceof MixedIdxBlock){
				MixedIdxBlock mc = (MixedIdxBlock) c;
				q.addAll( mc.children );
			}

			/*
			 * LeafNode
			 */
			else if (c instanceof IdxBlock) {
				IdxBlock ln = (IdxBlock) c;
				this.keyCount += ln.keys.size();
				for (int i = 0; i < ln.keys.size(); i++){
				  IdxKey k = (IdxKey) ln.keys.get(i);
				  leafPointers.add(k.ptr_entity);
				}
			}

			else {
				throw new RuntimeException("c.getClass()"+c.getClass());
			}

		}
	}

	private void verifyInternalKeys(Tree tc, Node root) {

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

				for (int i = 0; i < mc.keys.size(); i++){
					IdxKey k = (IdxKey) mc.keys.get(i);
					if (!this.leafPointers.contains(k.ptr_entity))
						throw new RuntimeException("if (!leaf_pointers.contains(k.ptr_entity))");
				}
			}

			/*
			 * LeafNode
			 */
			else if (c instanceof IdxBlock) {
				leafBfsCount++;
				IdxBlock ln = (IdxBlock) c;
				this.keyCount += ln.keys.size();
			}

			else {
				throw new RuntimeException("c.getClass()"+c.getClass());
			}

			inodeCount++;
		}

	}

	private void unsupported(ArrayList<AKey> keys) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tpe cannot be resolved\n");
	}



}
