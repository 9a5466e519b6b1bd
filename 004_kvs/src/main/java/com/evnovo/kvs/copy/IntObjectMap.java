/*
 * HashMap-backed int-to-object map; unlike the list versions, a repeated put replaces the earlier
 * value.
 */
package com.evnovo.kvs.copy;

import java.util.HashMap;

public class IntObjectMap {
	private HashMap<Integer, Object> map;
	{
		map = new HashMap<>();
	}

	public void put(int key, Object value) {
		map.put(key, value);
	}

	public Object get(int key) {
		return map.get(key);
	}
}
