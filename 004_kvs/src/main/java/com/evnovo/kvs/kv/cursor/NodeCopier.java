/*
 * Copies tree nodes chosen by type code. Code 51 yields a LeafNode with its keys and child
 * pointers copied. Code 56 yields a ValueLeafNode with its keys, values and next/prev links
 * copied. Any other code throws RuntimeException. Each copy is created for the given
 * TreeController and keeps the source's blockPtr, so it refers to the same stored position as the
 * original.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.cursor.TreeController;

import java.util.ArrayList;

public class NodeCopier {

	public Node2 copy2(Node2 node, TreeController context) {
		if (node.getType() == 51) {
			LeafNode copy = new LeafNode(context);
			copyInner((LeafNode) node, copy);
			return copy;
		}
		if (node.getType() == 56) {
			ValueLeafNode copy = new ValueLeafNode(context);
			copyLeaf((ValueLeafNode) node, copy);
			return copy;
		}
		throw new RuntimeException("wrong type");
	}

	private void copyInner(LeafNode node0, LeafNode copy0) {
		copy0.blockPtr = node0.blockPtr;
		copy0.keys = copyKeys(node0.keys);
		copy0.childPtrs = copyLongs(node0.childPtrs);
		return;
	}

	private void copyLeaf(ValueLeafNode node0, ValueLeafNode copy0) {
		copy0.blockPtr = node0.blockPtr;
		copy0.next = (node0.next);
		copy0.prev = (node0.prev);
		copy0.keys = copyKeys(node0.keys);
		copy0.values = copyValues(node0.values);
		return;
	}

	/**
	 * Each key is cast to VKey and duplicated with its own copy(), so a key of any other AKey type
	 * throws ClassCastException here.
	 */
	private ArrayList<AKey> copyKeys(ArrayList<AKey> keys) {
		ArrayList<AKey> copypairs = new ArrayList<AKey>(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			VKey k = (VKey) keys.get(i);
			copypairs.add(k.copy());
		}
		return copypairs;
	}

	private ArrayList<Long> copyLongs(ArrayList<Long> values) {
		ArrayList<Long> copy0 = new ArrayList<Long>(values.size());
		for (int i = 0; i < values.size(); i++) {
			long p = values.get(i);
			copy0.add(new Long(p));
		}
		return copy0;
	}

	/**
	 * Every value array is copied into a new array of equal length, so changing a copy's bytes
	 * leaves the source node's bytes unchanged.
	 */
	private ArrayList<byte[]> copyValues(ArrayList<byte[]> values) {
		ArrayList<byte[]> copy0 = new ArrayList<byte[]>(values.size());
		for (int i = 0; i < values.size(); i++) {
			byte[] b = values.get(i);
			byte[] bc = new byte[b.length];
			System.arraycopy(b, 0, bc, 0, b.length);
			copy0.add(bc);
		}
		return copy0;
	}
}
