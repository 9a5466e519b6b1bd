/*
 * Copies a partition's B-tree into a bucket file in breadth-first order, starting at a given
 * position. Internal nodes take snode bytes and data pages take sdata bytes. While walking, each
 * internal node's child pointers are rewritten to the positions its children will get in the copy,
 * and data pages are chained by prev and next positions. Each data page is written one step late,
 * once the position of the page after it is known.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.writer.HeaderWriter;
import com.evnovo.kvs.writer.NodeWriter;
import com.evnovo.kvs.btree.DataPage;
import com.evnovo.kvs.btree.IdxBlock;
import com.evnovo.kvs.btree.InternalNode;
import com.evnovo.kvs.btree.Node;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.bucket.BucketFile;
import com.evnovo.kvs.kv.partition.KvPartition;
import com.evnovo.kvs.ksc.Tree;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class TreeCopier2 {
	private BucketController ds;
	private BucketFile bucketFile;
	private long offset=0;
	
	public TreeCopier2(BucketController ds0){
		ds=ds0;bucketFile=ds.bucketFile;
	}
	
	public CopyStats2 copy(KvPartition partition,long start){
		Tree tree=partition.tree;
		Node root=tree.getRoot();
		if(root.position==Tree.EMPTY_ROOT)throw new RuntimeException("(tc.root.position == BtreeController.EMPTY_ROOT)");
		if(root==null)throw new RuntimeException("(root == null)");
		int snode=tree.getInternalSize();
		int sdata=tree.getLeafSize();
		CopyStats2 s=new CopyStats2(snode,sdata);
		long posNext=start;//position of next node or datapage to be written
		// Children of the root are placed straight after the root's own slot; a leaf root pushes
		// them one sdata further.
		long bfsPos=posNext+snode;//position assigned to the next child in bfs order
		if(isLeaf(root))bfsPos+=sdata;
		Queue<Long> bfs=new LinkedList<Long>();//bfs traversal-queue
		bfs.add(root.position);
		DataPage last=null;
		while(!bfs.isEmpty()){
			Node c=tree.loadNode(bfs.remove());//remove node and expand it's children
			//update children's offsets to the positions they get in the copy
			if(c instanceof InternalNode){
				s.inodeCount++;
				InternalNode node=(InternalNode)c;
				// Children are queued with their source positions before the list is replaced
				// below, because loadNode reads from the source tree, not from the copy.
				bfs.addAll(node.children);
				int snext=snode;
				// The first child's type sets the slot size used for every child of this node.
				if(isLeaf(node.childAt(0)))snext=sdata;
				node.children=computeOffsets(bfsPos,snext,node.children.size());
				bfsPos+=snext*node.children.size();

				NodeWriter writer=tree.writer.nodeWriter(node,snode,offset);
				bucketFile.write(posNext, writer.data);
				posNext+=snode;
			}
			else if(c instanceof DataPage){
				s.leafCount++;
				DataPage leaf=(DataPage)c;
				s.keyCount+=leaf.entries.size();
				// Leaf A is written only when leaf B arrives, so that B.prev becomes A's slot and
				// A.next becomes the slot after it. With start=0, snode=10 and sdata=20, a root
				// over two leaves puts the root at 0, A at 10 with next 30, and B at 30 with prev
				// 10.
				if(last!=null){
					leaf.prev=posNext;
					last.next=posNext+sdata;
					//write data page
					HeaderWriter writer=tree.writer.headerWriter(last,sdata,offset);
					bucketFile.write(posNext, writer.data);
					posNext+=sdata;
				}
				else leaf.prev=-1;
				last=leaf;
			}
			else throw new RuntimeException("c.getClass()"+c.getClass());
			s.bfsCount++;
		}
		if(last!=null){
			// The final page gets next -1 and is written at posNext, which has not yet been
			// advanced for it.
			last.next=-1;
			//write data page
			HeaderWriter writer=tree.writer.headerWriter(last,sdata,offset);
			bucketFile.write(posNext, writer.data);
		}
		return s;
	}
	
	/**
	 * Returns len positions spaced spos apart from pos; for example, (50,20,3) gives 50, 70, 90.
	 */
	private ArrayList<Long> computeOffsets(long pos,int spos,int len){
		long ptr=pos;
		ArrayList<Long>list=new ArrayList<Long>(len);
		for(int i=0;i<len;i++){
			list.add(ptr);
			ptr+=spos;
		}
		return list;
	}
	
	private boolean isLeaf(Node c){
		if(c instanceof IdxBlock)return true;
		else return false;
	}
	
}
