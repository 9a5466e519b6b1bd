/*
 * Holds trees by key, a list of LongPairKey references, and a last offset that starts at -1 until
 * one is set.
 */
package com.evnovo.kvs.trace;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.cursor.BTree;

import java.util.ArrayList;
import java.util.HashMap;

public final class Snapshot {
	public HashMap<ByteLongIntKey, BTree> entryByKey;
	public ArrayList<LongPairKey> refs;
	public long lastOffset;
	public Snapshot() {
		this.entryByKey = new HashMap<ByteLongIntKey, BTree>();
		this.refs = new ArrayList<LongPairKey>();
		this.lastOffset = -1;
	}
}
