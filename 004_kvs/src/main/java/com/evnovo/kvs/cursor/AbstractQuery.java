/*
 * Base for queries that pass key operations and root-node lookups to the TreeController in the
 * public context field, which subclasses must set before calling any method.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.key.AKey;

public abstract class AbstractQuery {

	public TreeController context; 

	public void put(AKey key) {
		context.getValue(key);
	}

	public void remove(AKey key) {
		context.removeKey(key);
	}

	public void replace(AKey key) {
		context.insertKey(key);
	}

	public Node2 getRootNode() {
		return context.currentNode();
	}

	public long getRootPointer() {
		return context.rootPosition();
	}
}
