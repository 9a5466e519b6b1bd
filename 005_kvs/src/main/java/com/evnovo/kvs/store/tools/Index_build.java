/*
 * Walks the ancestor table and, for each index set record, opens an UpsertIndex through the page
 * table. For each property definition of kind 1 after the first, it deletes a key from that
 * definition's cursor for every entity pointer reached through the index's current cursor. It then
 * commits and sets STATE 2 on the set's kind-1 property entries. All of this runs inside the
 * constructor, so creating an instance performs the whole pass and prints how many cursor passes
 * ran.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.IOException;
import java.util.ArrayList;

public class Index_build
{
	Datastore2 ds_controller;

	private ArrayList<Long> ids = new ArrayList<Long>();
	/**
	 * Counts calls of the two-cursor build method over the whole run; it is printed once
	 * check_index_table returns.
	 */
	int build = 0;
	private Test_16_print print;

	 public Index_build(Datastore2 ds_controller) throws IOException, DataStoreException
	 {
		 this.ds_controller = ds_controller;
		 build = 0;
		 
		 System.out.println("------------ Building Indexes --------");
		 
		  check_index_table();
		   
		  System.out.println("indexes build: " + build);
		  System.out.println("Done.");
	  }	 	 
	 

	 
	 public void check_index_table() throws DataStoreException, IOException
	 {
	    AbstractIndex index = ds_controller.ancestorTable.tree;
	    IndexCursor ksc = ((AbstractIndex)index).getCurrent();
	    Cursor key_it = ksc.newScanCursor();
	    while (key_it.hasNext())
	    {
	      IdxKey k = (IdxKey)key_it.next();
	      Entity o = ((AbstractIndex)index).lookup(k, ksc);
	      System.out.println("-------------------------------------");

	      if (o.get_key().get_name_id() == null)
	      {
	        throw new RuntimeException("(o_name_id_1 == null)");
	      }      

	      IndexSetRecord ds = new IndexSetRecord(o);
	      UpsertIndex x = null;
	      // Types 1, 2 and 3 all open the entity cursor the same way and differ only in the
	      // printed label; any other type leaves x null.
	      if (ds.indexType == 1)
	      {
	        System.out.println("building IndexTable.INDEX_TYPE_KIND");
	        x = ds_controller.pageTable.openEntityCursor(ds);
	      }
	      if (ds.indexType == 2)
	      {
	        System.out.println("building IndexTable.INDEX_TYPE_KEY");
	        x = ds_controller.pageTable.openEntityCursor(ds);
	      }
	      if (ds.indexType == 3)
	      {
	        System.out.println("building IndexTable.INDEX_TYPE_ANCESTOR");
	        x = ds_controller.pageTable.openEntityCursor(ds);
	      }
	      
	      if (ids.contains(index.getHandle())) 
	      {
	        throw new RuntimeException("ids.contains(ts_controller.get_table_id())");
	      }

	      ids.add(x.getHandle());
	      build(x);
	      
	      // The record is looked up again after the build and commit, and that freshly read entity
	      // is what update_index_state receives.
	      update_index_state(index.lookup(k, ksc));
	   
	    }
	 }


	private void update_index_state(Entity index) throws DataStoreException, IOException
	{
		IndexSetRecord ds = new IndexSetRecord(index);
	   
		BucketContext root_bucket = ds_controller.contextManager.rootBucket;
		PropTreeTable prt = new PropTreeTable(ds_controller, root_bucket, ds.indexSetId, ds.rootPtrTreeId, ds.rootPnames);
    
		IndexSetData indexSet = ds_controller.ancestorTable.loadIndexes(ds.indexSetId);
	    PropertyDef[] ks = indexSet.data.defs;
	    for (int i = 0; i < ks.length; i++)
	    {
	      // A definition whose only name is NAME_ID is skipped. Of the others, only kind-1
	      // definitions have their tree entry found, set to STATE 2 and written back through prt.
	      if ((ks[i].names.length == 1) && ("NAME_ID".equals(ks[i].names[0])))
	      {
	        continue;
	      }
	      if (ks[i].kind == 1) 
	      {
	    	index = prt.findByTreeId(ks[i].index);
	    	
	        index.set_property("STATE", Byte.valueOf((byte) 2));
	        prt.putEntity(index);
	      }
	    }		
	}

	private void build(UpsertIndex index) throws IOException, DataStoreException
	{
		IndexCursor ks = index.getCurrent();
	    IndexSetData ds = (IndexSetData)index.indexSet;
	    PropertyDef[] k = ds.data.defs;
	    // The loop starts at 1, so definition 0 never gets a pass; definition i is paired with the
	    // controller's cursor i.
	    for (int i = 1; i < k.length; i++)  
	    {
	      if (k[i].kind == 1)
	      {
	         build++;
	         build(ks, index.controller.cursors[i]);
	      }
	    }
	    // commit runs once for this index, after all of its cursor passes.
	    index.commit();
		
	}

	private void build(IndexCursor ksc_name_id, CursorBase ksc_composite) throws QueryException, IOException
	{
		    Cursor key_it = ksc_name_id.newCursor();
		    while (key_it.hasNext())
		    {
		      IdxKey k1 = (IdxKey)key_it.next();
		      // The deleted key carries only the entity pointer, so entries in the composite
		      // cursor are addressed by pointer.
		      IdxKey k2 = new IdxKey(k1.ptr_entity);
		      ksc_composite.delete(k2);
		         
		    }
		
		
	}

	
}
