/*
 * Declares the storage operations callers use: flushing, the commit variants, index creation and
 * lookup, entry lookup and raw log reads. getController exposes the RvController that backs them.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.cache.StoreRegistry;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.cursor.IndexManager;

public interface StorageAccess {
	
	RvController getController();

	void flush();

	void requestFlush();

	void commit(StoreRegistry bucketMap);
			
	void register(Level node);
	
	void flush(IndexSet list);
	
	void commitBatch(PageMap batch);

	boolean addIndex(IndexManager im, IdxConfig cfg);

	KeyValue getKeyValue(IndexManager indexManager, String name);

	Long allocate(ByteLongIntKey entryKey);

	Long getEntryAt(ByteLongIntKey entptr, long ts);

	byte[] readBytes(long id, long min_len, long offset);

	byte[] readBytesAlt(long id, long min_len, long offset);

}
