/*
 * Maps a ByteLongIntKey to the TreeController of the store it identifies.
 */
package com.evnovo.kvs.cache;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.cursor.TreeController;

public interface Registry {
	public TreeController get(ByteLongIntKey key);

	public void put(ByteLongIntKey key, TreeController store);
}
