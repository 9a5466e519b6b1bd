/*
 * Registry that forwards both get and put to a StoreRegistry created with each instance, so every
 * RegistryImpl keeps its own separate map.
 */
package com.evnovo.kvs.cache;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.TreeController;

public class RegistryImpl implements Registry {
	public StoreRegistry registry;

	{
		registry = new StoreRegistry();
	}

	@Override
	public TreeController get(ByteLongIntKey key) {
		return registry.get(key);
	}

	@Override
	public void put(ByteLongIntKey key, TreeController store) {
		registry.put(key, store);
	}
}
