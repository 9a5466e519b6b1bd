/*
 * Walks a B-tree breadth first, gathering every entity pointer held by leaf keys into a sorted
 * set. It then walks the tree again and checks that each branch-node key points at an entity in
 * that set. collect runs both passes in this fixed order, because the second pass reads the set
 * that the first fills. A node that is neither a branch nor a leaf stops either walk with a
 * RuntimeException.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

public class LeafPointerCollector {
	PrintEntityByOffset printer = new PrintEntityByOffset();
	private PageAccessor table;
	private Bucket bucket;
	/**
	 * Running count of leaf keys. Both passes add each leaf's key count to it, and it is never
	 * reset, so it keeps growing across collect calls.
	 */
	public int keyCount = 0;

	/* All pointers which are used in the btree tree leaf nodes */
	public Set<Long> leafPointers;

	public LeafPointerCollector(PageAccessor c) throws IOException{
		table = c;
		bucket = c.bucketTable;


	}

	/**
	 * Collects the entity pointers of all leaf keys, then checks that
	 * every key of an inner node points to one of them.
	 *
	 * @param indexCursor
	 */
	public void collect(IndexQuery indexCursor) throws IOException {
		// Replaced on every call, so pointers gathered from an earlier index never satisfy this
		// check.
		leafPointers = new TreeSet<Long>();

		indexCursor.seekFirst();
		// Whatever node the context holds after seekFirst is treated as the root. Only nodes
		// reachable from it through childPtrs are visited.
		Node2 root = indexCursor.context.currentNode();
		collectLeaves(indexCursor.context, root);
		verifyInternalKeys(indexCursor.context, root);
	}



	private void collectLeaves(TreeController tc, Node2 root)  {
		if (root == null)
			throw new RuntimeException("(root == null)");

		Queue<Long> q 	= new LinkedList<Long>();

		// The queue holds block pointers rather than nodes. Each one is resolved to a node through
		// nodeOrLoad when it is dequeued.
		q.add(root.blockPtr);

		while (!q.isEmpty() ) {

			Long pos = (Long) q.remove();
			Node2 c = tc.nodeOrLoad( pos );

			/*
			 * MixedNode
			 */
			if (c instanceof BranchNode){
				BranchNode mc = (BranchNode) c;
				q.addAll( mc.childPtrs );
			}

			/*
			 * LeafNode
			 */
			else if (c instanceof LeafNode2) {
				LeafNode2 ln = (LeafNode2) c;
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

	private void verifyInternalKeys(TreeController tc, Node2 root) {

		if (root == null)
			throw new RuntimeException("(root == null)");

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

				for (int i = 0; i < mc.keys.size(); i++){
					IdxKey k = (IdxKey) mc.keys.get(i);
					// For example, with leaf pointers {10, 20, 30}, a branch key pointing at 20
					// passes, while one pointing at 25 stops the check with a RuntimeException.
					if (!this.leafPointers.contains(k.ptr_entity))
						throw new RuntimeException("if (!leaf_pointers.contains(k.ptr_entity))");
				}
			}

			/*
			 * LeafNode
			 */
			else if (c instanceof LeafNode2) {
				leafBfsCount++;
				LeafNode2 ln = (LeafNode2) c;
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
