package com.evnovo.kvs.cache;

import com.evnovo.kvs.block2.EntryKey;
import com.evnovo.kvs.cursor.TreeController;

public interface Registry {
	public TreeController get(EntryKey key);

	public void put(EntryKey key, TreeController store);
}
