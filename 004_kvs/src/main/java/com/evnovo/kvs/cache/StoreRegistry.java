/*
 * HashMap from ByteLongIntKey to TreeController. get returns null for an absent key, and put
 * replaces any store already held under an equal key. Key equality comes from ByteLongIntKey's
 * equals and hashCode.
 */
package com.evnovo.kvs.cache;

import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.TreeController;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreRegistry {
	public HashMap<ByteLongIntKey, TreeController> stores;
	public ArrayList<LongPairKey> kinds;
	public long version;

	{
		stores = new HashMap<>();
		kinds = new ArrayList<>();
		version = -1;
	}

	public StoreRegistry() {
	}

	public TreeController get(ByteLongIntKey key) {
		return stores.get(key);
	}

	public void put(ByteLongIntKey key, TreeController store) {
		stores.put(key, store);
	}

	/**
	 * Empties only the store map; kinds and version keep their values.
	 */
	public void clear() {
		stores.clear();
	}

	public boolean isEmpty() {
		return stores.isEmpty();
	}

	public int size() {
		return stores.size();
	}

	public void printAll() {
		stores.forEach((k, v) -> {
			System.out.println(v);
		});
	}
}
