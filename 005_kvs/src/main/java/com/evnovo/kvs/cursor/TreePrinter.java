/*
 * Renders a B-tree level by level as text. dump performs a breadth-first walk from the cursor's
 * root: each queue entry holds the children of one branch and prints as a brace group of key
 * lists, and each level ends with a newline. Children are loaded with getNodeCurrent, and each key
 * prints as colon-prefixed values, with the cursor filling keys whose vo array is unset.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.Node2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class TreePrinter {
	public TreePrinter(IndexCursor tree) {
		this.tree = tree;
	}

	public final String dump() {
		try {
			Node2 rootNode = this.tree.getNode();
			Queue<List<Node2>> queue = new LinkedList<List<Node2>>();
			queue.add(Arrays.asList(new Node2[] { rootNode }));
			StringBuilder sb = new StringBuilder();
			while (!queue.isEmpty()) {
			  // Children found while printing one level are gathered here and become the next
			  // level once the current queue is drained.
			  Queue<List<Node2>> nextQueue = new LinkedList<List<Node2>>();
			  while (!queue.isEmpty()) {
				 List<Node2> nodeLine = (List<Node2>)queue.remove();
				 sb.append('{');
				 Iterator<Node2> i = nodeLine.iterator();
				 while (i.hasNext()) {
					Node2 curNode = (Node2)i.next();
					sb.append(this.keysToString(curNode.keys));
					if (i.hasNext()) {
					   sb.append(", ");
					}
					if (curNode instanceof BranchNode) {
					   List<Node2> children = loadNodes(((BranchNode)curNode).children);
					   nextQueue.add(children);
					}
				 }
				 sb.append('}');
				 // Groups in a level are separated by commas and the last one ends the line, so a
				 // root with two leaf children prints {[root keys]} and then {[a], [b]} on the
				 // next line.
				 if (!queue.isEmpty()) {
					sb.append(", ");
				 }
				 else {
					sb.append('\n');
				 }
			  }
			  queue = nextQueue;
			}
			return sb.toString();
		}
		catch (IOException e) {
		   // An I/O failure is printed and dump returns null instead of a partial string.
		   e.printStackTrace();
		}
		return null;
	}

	private List<Node2> loadNodes(ArrayList<Long> pointers) throws IOException {
		List<Node2> res = new ArrayList<Node2>();
		for (int i = 0 ; i < pointers.size() ; i ++) {
			Node2 node = this.tree.tree.getNodeCurrent(pointers.get(i));
			res.add(node);
		}
		return res;
	}

	public final String keysToString(ArrayList<AKey> probeKeys) {
		String ss = "[";
		for(int i = 0 ; i < probeKeys.size() ; i ++) {
			ss += keyToString(probeKeys.get(i));
			if (i < probeKeys.size()-1) {
				ss+= ", ";
			}
		}
		ss +="]";
		return ss;
	}

	private String keyToString(AKey pkey) {
		IdxKey kk= (IdxKey)pkey;
		String ss = "";
		try {

			Object vv=null;
			if (kk.vo == null) this.tree.fillKey(kk);
			{
			StringBuffer sb = new StringBuffer("");
			if (kk.pv!=null) {
				for(int j = 0 ; j < kk.pv.length ; j ++) {
					vv=kk.pv[j].get_value();
					if (vv instanceof String && "null".equals((String) vv)) {
						throw new RuntimeException("(\"null\".equals((String)o)) ");
					}
					sb.append(":"+ vv);
				}
			}

			if (kk.vo!=null) {
			for(int j = 0 ; j < kk.vo.length ; j ++) {
				vv="NULL";
					if (kk.vo[j]!=null) vv= kk.vo[j].get_value();
					sb.append(":"+ vv);
				}


			}
			if (kk.pv==null && kk.vo==null) {
				sb.append("prop values not loaded");
			}
			ss = sb.toString();}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return ss;

	}
	IndexCursor tree;
}
