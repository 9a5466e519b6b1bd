package com.evnovo.kvs.copy;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.PointerMap;
import com.evnovo.kvs.ds.node.StoredNode;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;

public class PointerTableCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	
	private BucketController srcTable;
	private BucketController dstTable;
	
	public PointerMap pointerMap;
	public IndexStatsCopier context;
	
	public PointerTableCopier(Datastore2 srcDs, Datastore2 dstDs) {
		srcDatastore = srcDs;
		dstDatastore = dstDs;
		
		srcTable = srcDatastore.tableManager.getRootController();
		dstTable  = dstDatastore.tableManager.getRootController();
	}
	
	
	/**
	 * copyTree
	 * 
	 * Copies the entity pointers, then the start and end indexes.
	 * 
	 */
	public void copyTree(){
		/* copy entities */
		long nKinds = copyEntities();
		context.stats.nKinds = nKinds;
		if (nKinds == 0) return;
		
		/*
		 *  start/end index 
		 */
		IndexCursor startCursor = srcDatastore.rootTableDumper.getStartCursor();
		IndexCursor endCursor = srcDatastore.rootTableDumper.getEndCursor();
		
		// Copy indexes
		long srcStartIndex = this.context.copyIndex( startCursor );
		long srcEndIndex = this.context.copyIndex( endCursor );
		
		// Register the copied index roots under their fixed pointers
		BucketController dstTable = dstDatastore.tableManager.getRootController();
		dstTable.pointerMap.put(72L, srcStartIndex);
		dstTable.pointerMap.put(80L, srcEndIndex);
		
	}
	
	
	/**
	 * Copies the pointer of every key of the root index.
	 * 
	 * @return number of copied keys
	 */
	
	private long copyEntities() {
				
		long nKinds = 0;
		
		IndexCursor indexCursor = srcDatastore.rootTableDumper.indexHandler.controller.getIndexCursor();
		KeyCursor c = indexCursor.keyCursor();
		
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
		long old_offset = srcTable.pointerMap.getOffset( pointer );
		StoredNode node =  srcTable.datastore.readNode(old_offset);
		long new_offset = AddressTranslator.translate(srcTable, dstTable, node);

		long new_ptr = dstTable.pointerMap.allocate( new_offset );
		pointerMap.put( pointer, new_ptr );
	}

}
