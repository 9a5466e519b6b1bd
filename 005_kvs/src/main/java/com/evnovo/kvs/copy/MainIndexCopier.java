/*
 * Copies the record behind each key returned by a scan of the source kind table into the target's
 * root bucket, then copies the kind table's name and tbl index trees. In each record header, every
 * value reference that is not -1 is rewritten into the target entity file. The header is then
 * stored as a new block with a new pointer slot, and entityTable maps the source pointer slot to
 * that new slot. The trees are copied through treeStats, and the offsets it returns are stored in
 * the target root pointer store.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;

public final class MainIndexCopier {

		
		private PrintEntityByOffset printer 
			= new PrintEntityByOffset();
		
		
		private Datastore2 sourceDs;
		private Datastore2 targetDs;
		
		private BucketContext sourceNode;
		private BucketContext targetNode;
		
		/**
		 * The constructor leaves entityTable and treeStats null, so both must be assigned before
		 * copyMainRecords.
		 */
		public StoreHandle entityTable;
		
		public TreeCopySession treeStats;


		
		public MainIndexCopier(Datastore2 datastore1, Datastore2 datastore2) 
				throws IOException 
		{
			this.sourceDs = datastore1;
			this.targetDs = datastore2;
			
			this.sourceNode = this.sourceDs.contextManager.rootBucket;
			this.targetNode = this.targetDs.contextManager.rootBucket;
		}
		
		public final void copyMainRecords() throws DataStoreException, IOException 
		{
			
			long total_count = 0;
			
			Cursor kind_c1 = 
			     this.sourceDs.kindTable.table.getCurrent().newScanCursor();
			
			while (kind_c1.hasNext()) {
				IdxKey k = (IdxKey) kind_c1.next();
				
				long pos = k.ptr_entity;
				
				// copy entity metadata
				
				long offset1 = this.sourceNode.pointerStore.readValue(pos);
				
				FileHeader head2 = this.sourceNode.entityFile.readBlock(offset1);
				
				
				// translate
				EntityCodec codec = this.targetNode.entityFile;
				
				// -1 marks an absent reference and is kept; any other value is a source offset
				// whose value is copied into the target and replaced by its new offset.
				if (head2.length != -1) {
					head2.length = codec.writeValue(this.sourceNode.entityFile.readValue(head2.length).value);
				}
							
				
				if (head2.freePage != -1) {
					head2.freePage = codec.writeValue(this.sourceNode.entityFile.readValue(head2.freePage).value);
				}

				if (head2.rootPage != -1) {
					head2.rootPage = codec.writeValue(this.sourceNode.entityFile.readValue(head2.rootPage).value);
				}
								
				// Entry offsets are rewritten with no -1 check.
				for (int i = 0; i < head2.entries.length; i++) {
					long pos2 = codec.writeValue(this.sourceNode.entityFile.readValue(head2.entries[i].offset).value);
					head2.entries[i].offset = pos2;
				}
								

				long r = this.targetNode.entityFile.writeBlock(head2);
				
				// pos now holds the new target slot, so the source slot is read again from
				// k.ptr_entity.
				pos = this.targetNode.pointerStore.allocate(r);
				// reuse pointer
				this.entityTable.writeValue(k.ptr_entity, pos);
				
				
				
				total_count++;
			}
			
			
			this.treeStats.stats.kinds = total_count;
			
			// With no kinds, no tree is copied and pointer slots 72 and 80 are not written.
			if (total_count == 0) {
				return;
			}
			
			
			
		    IndexCursor iid_c = this.sourceDs.kindTable.getNameIndex(); 
	        IndexCursor nid_c = this.sourceDs.kindTable.getTblIndex();
	        
	        long r1 = this.treeStats.copyTree(iid_c);
	        long r2 = this.treeStats.copyTree(nid_c);
			
		    BucketContext targetNodeOld = this.targetDs.contextManager.rootBucket;

		    // record the copied tree offsets
		    targetNodeOld.pointerStore.writeValue(72, r1);
		    targetNodeOld.pointerStore.writeValue(80, r2);
			
		     
			
		}
}
