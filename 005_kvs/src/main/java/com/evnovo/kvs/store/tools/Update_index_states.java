/*
 * Walks every index-set record in the ancestor table and, for sets that belong to a kind, compares
 * each property index against the indexes declared for that kind. An undeclared index is set to
 * STATE 1 when the kind is auto-indexed and the definition's kind is 3, or to STATE 3 with
 * IDX_ROOT -1 when the kind is not auto-indexed and the definition's kind is anything else.
 * Changes are written back through a PropTreeTable that is built for each set.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.IndexXmlFile;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;
import java.util.Arrays;

public class Update_index_states {
	/**
	 * Sets the states of the index properties of each index set from the declared indexes of its kind
	 * 
	 * @param controller
	 * @throws DataStoreException
	 * @throws IOException
	 */
	public void update_index_states(
			Datastore2 controller
			) throws DataStoreException, IOException {
		
		// Both variables hold the same tree; root0 serves both as the scan source and as the
		// snapshot that every lookup reads.
		AbstractIndex index = controller.ancestorTable.tree;
		IndexCursor root0 = index.getCurrent();
		AbstractIndex index2 = controller.ancestorTable.tree;
		
		Cursor cursor = root0.newScanCursor();
		while(cursor.hasNext()) {
			IdxKey k = (IdxKey)cursor.next();
			Entity e = index2.lookup(k, root0);
			// A key without an entity, or an entity without a name id, aborts the whole update
			// with a RuntimeException.
			if(e == null) throw new RuntimeException("(e == null)");
			if(e.get_key().get_name_id() == null)throw new RuntimeException("(o_name_id_1 == null)");
			
			IndexSetRecord r = new IndexSetRecord(e);
			BucketContext context0 = controller.contextManager.rootBucket;

			PropTreeTable ptt = new PropTreeTable(
					controller,
					context0,
					r.indexSetId,
					r.rootPtrTreeId,
					r.rootPnames
					);
			// Sets with a kindId of 0 or below are left unchanged.
			if(r.kindId > 0) {
				String kind_name = controller.kindTable.lookupName(r.kindId);
				// getOrCreate ensures that a kind with no registry entry still has a descriptor to
				// check against.
				IndexRegistry.IndexEntry eit = controller.indexTable.getOrCreate(kind_name);

				PropertyDef[] pds = controller.ancestorTable.loadIndexes(r.indexSetId).data.defs;
				for (int i = 0; i < pds.length; i++) {
					// A single-property NAME_ID index is never changed.
					if(pds[i].names.length == 1 && "NAME_ID".equals(pds[i].names[0]))
						continue;
					boolean declared = is_declared(eit.descriptor, pds[i].names);
					if(declared)
						continue;

	
					// For example, with auto true an undeclared definition of kind 3 has its STATE
					// entity set to 1.
					if(eit.descriptor.auto == true && pds[i].kind == 3) {
						Entity read2 = ptt.findByTreeId(pds[i].index);
						read2.set_property("STATE", Byte.valueOf((byte) 1));
						ptt.putEntity(read2);
					}

					// With auto false, for example, an undeclared definition of kind 1 is set to
					// STATE 3 and IDX_ROOT -1.
					if(eit.descriptor.auto == false && pds[i].kind != 3) {
						System.out.println("change to excluded, eit.index_set_id "+r.indexSetId);
						Entity read2 = ptt.findByTreeId(pds[i].index);
						read2.set_property("STATE", Byte.valueOf((byte) 3));
						read2.set_property("IDX_ROOT", new Long(-1));
						
						ptt.putEntity(read2);
					}
				}
			}

		}
	}
	/**
	 * Only properties with sortOrder 1 count, and names are compared in order with Arrays.equals,
	 * so {"a","b"} does not match {"b","a"}.
	 */
	private boolean is_declared(IndexXmlFile.IndexDef input, String[] pnames) {
		for (int i = 0; i < input.properties.length; i++) {
			if(input.properties[i].sortOrder != 1)continue;
			
			if(Arrays.equals(input.properties[i].names, pnames)) {
				return true;
			}
		}
		return false;
	}
}
