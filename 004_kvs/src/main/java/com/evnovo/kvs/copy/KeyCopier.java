package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;

public class KeyCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	
	private PageAccessor srcTable;
	private PageAccessor dstTable;
	
	public PointerTable state;
	public CopyTarget target;
	
	public KeyCopier(Datastore2 srcDs, Datastore2 dstDs) {
		srcDatastore = srcDs;
		dstDatastore = dstDs;
		
		srcTable = srcDatastore.tableStore.getRootBucket();
		dstTable  = dstDatastore.tableStore.getRootBucket();
	}
	
	
	/**
	 * copyTree
	 * 
	 * Copies the entity pointers, then the start and end indexes.
	 * 
	 */
	public void copy(){
		/* copy entities */
		long nKinds = copyEntities();
		target.stats.keys = nKinds;
		if (nKinds == 0) return;
		
		/*
		 *  start/end index 
		 */
		IndexQuery startCursor = srcDatastore.kindIndex.getKeyStrIndex();
		IndexQuery endCursor = srcDatastore.kindIndex.getKeyIdIndex();
		
		// Copy indexes
		long srcStartIndex = this.target.copyIndex( startCursor );
		long srcEndIndex = this.target.copyIndex( endCursor );
		
		// Register the copied index roots under their fixed pointers
		PageAccessor dstTable = dstDatastore.tableStore.getRootBucket();
		dstTable.pointerTable.putPointer(88L, srcStartIndex);
		dstTable.pointerTable.putPointer(96L, srcEndIndex);
		
	}
	
	
	/**
	 * Copies the pointer of every key of the root index.
	 * 
	 * @return number of copied keys
	 */
	
	private long copyEntities() {
				
		long nKinds = 0;
		
		IndexQuery indexCursor = srcDatastore.kindIndex.getKeyStrIndex();
		KeyCursor c = indexCursor.scanAllKeys();
		
		while( c.hasNext() ){
			IdxKey key = (IdxKey) c.next();

			copyPointer(key.ptr_entity );
			nKinds++;
		}
		
		
		
		return nKinds;
	}
	
	
	/**
	 * Replace pointer (in src_table) with pointer in (dst_table)
	 *  
	 * @param pointer - old pointer 
	 */
	private void copyPointer(long pointer) {
		long old_offset = srcTable.pointerTable.allocatePointer( pointer );
		Record node =  srcTable.datastore.readRecord(old_offset);
		long new_offset = OffsetRemapper.remapStatic(srcTable, dstTable, node);

		long new_ptr = dstTable.pointerTable.getPointer( new_offset );
		state.putPointer( pointer, new_ptr );
	}

}
