/*
 * Renders an index tree as text, level by level. dump walks breadth-first from the root and loads
 * each branch node's children by block pointer. formatKey resolves each key's stored property
 * values through the page source's datastore. Each output line is one tree level, and each braced
 * group holds one parent's children, so a root with two leaves prints "{[k]}" then "{[a], [b]}".
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TreeDumper {

	IndexQuery tree ;
	
	public TreeDumper(IndexQuery tree) {
		this.tree = tree;
	}
	
	public String dump() {
		
		try {
			Node2 root = tree.getRootNode();

			Queue<List<Node2>> queue = new LinkedList<List<Node2>>();
			queue.add(Arrays.asList(root));

			StringBuilder sb = new StringBuilder();

			// Each pass of the outer loop emits one level; the loop ends once a level holds no
			// branch nodes and so leaves nextQueue empty.
			while (!queue.isEmpty()) {
				Queue<List<Node2>> nextQueue = new LinkedList<List<Node2>>();
				while (!queue.isEmpty()) {
					List<Node2> nodes = queue.remove();
					sb.append('{');
					Iterator<Node2> it = nodes.iterator();
					while (it.hasNext()) {
						Node2 node = it.next();
						sb.append(formatKeys(node.keys));
						if (it.hasNext())
							sb.append(", ");

						if (node instanceof BranchNode) {
							List<Node2> children = loadNodes(((BranchNode) node).childPtrs);
							nextQueue.add(children);
						}
					}
					sb.append('}');
					if (!queue.isEmpty())
						sb.append(", ");
					else {
						sb.append('\n');
					}
				}
				queue = nextQueue;
			}

			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<Node2> loadNodes(ArrayList<Long> blockPtrs) throws IOException {
		List<Node2> nodes = new ArrayList<Node2>();
		for (int i=0;i < blockPtrs.size();i++) {
			nodes.add(tree.context.loadNode(blockPtrs.get(i)));
		}
		return nodes;
	}
	
	public String formatKeys(ArrayList<AKey> keys) {
		String ret = "[";
		for (int i=0;i<keys.size();i++) {
			ret += formatKey(keys.get(i));
			if (i < keys.size()-1) ret += ", ";
		}
		ret += "]";
		return ret;
	}

	
	public String formatKey(AKey key) {
		IdxKey ikey = (IdxKey)key;
		String res = "";
		// load the key
		if (ikey.name_id == null) {
			tree.loadKey(ikey);
		}
		
		StringBuffer sb = new StringBuffer("");
		if (ikey.pv != null) {
			for (int i=0;i<ikey.pv.length;i++) {
				String sr = "NULL";
				Object o = tree.getPageSource().datastore.getValue(ikey.pv[i]);
				 if (o instanceof String) { 
					 // A stored value equal to the string "null" stops the dump with an exception.
					 if ("null".equals((String)o)) {
						 throw new RuntimeException("(\"null\".equals((String)o)) ");
					 }
				 }
				 sb.append(":"+o) ;
			}
		}
		
		if (ikey.name_id != null) {
			sb.append(":"+ikey.name_id);
			sb.append(":"+ikey.kind);
			sb.append(":"+ikey.ancestor);
		}
		
		// A key with neither values nor name loaded prints a marker instead of an empty string.
		if (ikey.pv == null &&  ikey.name_id == null) {
			sb.append("prop values not loaded");
		}
		
		return sb.toString();
	}

	
}
