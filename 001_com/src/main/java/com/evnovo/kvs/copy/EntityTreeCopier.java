package com.evnovo.kvs.copy;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.PointerMap;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.node.StoredNode;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.codec.MetaRecord;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.index.TableIndex;
import com.evnovo.kvs.table.kind.KindRow;

public class EntityTreeCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	
	private BucketController srcTable;
	private BucketController dstTable;
	
	public PointerMap pointerMap;
	public IndexStatsCopier context;
	
	private PointerRemapperAlt entityCopier;
	
	public EntityTreeCopier(Datastore2 srcDs, Datastore2 dstDs){
		srcDatastore = srcDs;
		dstDatastore = dstDs;
		
		srcTable = srcDatastore.tableManager.getRootController();
		dstTable  = dstDatastore.tableManager.getRootController();
		
		entityCopier = new PointerRemapperAlt(srcTable, dstTable); 
	}
	
	/**
	 * copyTree
	 * 
	 * Copies the entities, then the start and end indexes.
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
	 * Copies every kind entity of the root index, together with the
	 * entities and the index of its table.
	 * 
	 * @return number of copied kinds
	 */
	private long copyEntities() {
		
		long nKinds = 0;
		
		SingleIndexHandler handler = srcDatastore.rootTableDumper.indexHandler;
		// -> IndexCursor
		IndexCursor indexCursor = srcDatastore.rootTableDumper.indexHandler.controller.getIndexCursor();
		
		KeyCursor c = indexCursor.keyCursor();
		while( c.hasNext() ){
			IdxKey key = (IdxKey) c.next();
			Entity entity =  handler.findByIdxKey( key, indexCursor );
			
			if (entity.get_key().get_name_id() == null)
				throw new RuntimeException ("(o_name_id_1 == null)");
			
			KindRow krow = KindRow.fromEntity( entity );
			
			// indirect
			MetaRecord mr = new MetaRecord((byte) 2, krow.kindId, 0);
			Long meta = srcDatastore.monitor.find(mr);
			
			
			// direct
			long pointer = krow.pointer;
			if (meta != null) {
				pointer = meta;
			}
			
			if (pointer != -1){
				
				TableIndex root = new TableIndex(srcDatastore, krow.kindId, krow.pointer);
				
				// Copy leafs
				copyLeafEntities(root);
				
				// Copy index
				IndexCursor index2 = root.getIndex();
				long index2_root = this.context.copyIndex(index2 );
				pointer = index2_root;
			}
			
			int nameId = handler.controller.names.indexOf("PNR");
			
			CopyContext ctx = new CopyContext();
			ctx.set(nameId, pointer);
			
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
	private void copyLeafEntities(TableIndex index) {
		
		// -> IndexCursor
		KeyCursor c = index.getIndex().keyCursor();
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
		long old_offset = srcTable.pointerMap.getOffset( pointer );
		StoredNode node =  srcTable.datastore.readNode(old_offset);
		long new_offset = AddressTranslator.translate(srcTable, dstTable, node);
		
		long new_ptr = dstTable.pointerMap.allocate( new_offset );
		
		pointerMap.put( pointer, new_ptr );
	}
	
	/**
	 * Copies an entity through the remapper and maps its old pointer
	 * to the new one.
	 * 
	 * @param pointer - old pointer
	 * @param ctx - copy context
	 */
	private void copyEntityPointer(long pointer, CopyContext ctx) {
		
		// Update offset
		long old_offset = srcTable.pointerMap.getOffset( pointer );
		StoredNode node =  srcTable.datastore.readNode(old_offset);
		long new_offset = entityCopier.remap(node, ctx);	
		
		long new_ptr = dstTable.pointerMap.allocate( new_offset );
		
		pointerMap.put( pointer, new_ptr );
	}
	

	
	

}
