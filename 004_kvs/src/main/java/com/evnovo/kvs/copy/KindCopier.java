package com.evnovo.kvs.copy;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.index.NameTreeView;
import com.evnovo.kvs.index.records.NameRecord;

public class KindCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	
	private PageAccessor srcTable;
	private PageAccessor dstTable;
	
	public PointerTable state;
	public CopyTarget target;
	
	private Remapper entityCopier;
	
	public KindCopier(Datastore2 srcDs, Datastore2 dstDs){
		srcDatastore = srcDs;
		dstDatastore = dstDs;
		
		srcTable = srcDatastore.tableStore.getRootBucket();
		dstTable  = dstDatastore.tableStore.getRootBucket();
		
		entityCopier = new Remapper(srcTable, dstTable); 
	}
	
	/**
	 * copyTree
	 * 
	 * Copies the entities, then the start and end indexes.
	 * 
	 */
	public void copy(){
		/* copy entities */
		long nKinds = copyEntities();
		target.stats.kinds = nKinds;
		if (nKinds == 0) return;
		
		/*
		 *  start/end index 
		 */
		IndexQuery startCursor = srcDatastore.rootTable.getFirstIndex();
		IndexQuery endCursor = srcDatastore.rootTable.getSecondIndex();
		
		// Copy indexes
		long srcStartIndex = this.target.copyIndex( startCursor );
		long srcEndIndex = this.target.copyIndex( endCursor );
		
		// Register the copied index roots under their fixed pointers
		PageAccessor dstTable = dstDatastore.tableStore.getRootBucket();
		dstTable.pointerTable.putPointer(72L, srcStartIndex);
		dstTable.pointerTable.putPointer(80L, srcEndIndex);
	}

	/**
	 * Copies every kind entity of the root index, together with the
	 * entities and the index of its table.
	 * 
	 * @return number of copied kinds
	 */
	private long copyEntities() {
		
		long nKinds = 0;
		
		SimpleIndexController handler = srcDatastore.rootTable.tree;
		// -> IndexCursor
		IndexQuery indexCursor = srcDatastore.rootTable.getFirstIndex();
		
		KeyCursor c = indexCursor.scanAllKeys();
		while( c.hasNext() ){
			IdxKey key = (IdxKey) c.next();
			Entity entity =  handler.findEntity( key, indexCursor );
			
			if (entity.get_key().get_name_id() == null)
				throw new RuntimeException ("(o_name_id_1 == null)");
			
			NameRecord krow = NameRecord.fromEntity( entity );
			
			// indirect
			ByteLongIntKey mr = new ByteLongIntKey((byte) 2, krow.tableId, 0);
			Long meta = srcDatastore.keyAllocator.allocate(mr);
			
			
			// direct
			long pointer = krow.pnr;
			if (meta != null) {
				pointer = meta;
			}
			
			if (pointer != -1){
				
				NameTreeView root = new NameTreeView(srcDatastore, krow.tableId, krow.pnr);
				
				// Copy leafs
				copyLeafEntities(root);
				
				// Copy index
				IndexQuery index2 = root.getIndex();
				long index2_root = this.target.copyIndex(index2 );
				pointer = index2_root;
			}
			
			int nameId = handler.indexSet.context.getPropertyId("PNR");
			
			IntObjectList ctx = new IntObjectList();
			ctx.put(nameId, pointer);
			
			// Copy entity keys
			copyEntityPointer(key.ptr_entity, ctx );
			
			nKinds++;
		}
		
		return nKinds;
	}
	
	/**
	 * Copies the entities referenced by the keys of a table index.
	 * 
	 * @param index
	 */
	private void copyLeafEntities(NameTreeView index) {
		
		// -> IndexCursor
		KeyCursor c = index.getIndex().scanAllKeys();
		while( c.hasNext() ){
			IdxKey key = (IdxKey) c.next();
			copyPointer( key.ptr_entity );
		}
		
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
	
	/**
	 * Copies an entity through the remapper and maps its old pointer
	 * to the new one.
	 * 
	 * @param pointer - old pointer
	 * @param ctx - copy context
	 */
	private void copyEntityPointer(long pointer, IntObjectList ctx) {
		
		// Update offset
		long old_offset = srcTable.pointerTable.allocatePointer( pointer );
		Record node =  srcTable.datastore.readRecord(old_offset);
		long new_offset = entityCopier.remap(node, ctx);	
		
		long new_ptr = dstTable.pointerTable.getPointer( new_offset );
		
		state.putPointer( pointer, new_ptr );
	}
	

	
	

}
