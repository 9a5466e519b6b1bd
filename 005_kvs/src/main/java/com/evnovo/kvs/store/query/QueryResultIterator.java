/*
 * Turns index keys from a cursor into entities. Each next call takes one IdxKey, checks its entity
 * pointer and reads the entity through the writer of the cursor's SimpleIndex. When that index is
 * flagged dirty, the index set is rebuilt: the key's kind name gives a kind id through kindTable,
 * and that id gives the index set through ancestorTable. Otherwise the index's cached indexSet is
 * used. I/O and other failures are rethrown as QueryException.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.ds.index.SimpleIndex;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

public class QueryResultIterator<E>
{
	Cursor key_it;

	public QueryResultIterator(Cursor key_it)
	{
		this.key_it = key_it;
	}	
	
	public boolean hasNext()
	{
		return key_it.hasNext();
	}
	
	public Entity next() throws QueryException
	{
		IdxKey k1 = null;
		// c is only printed in the error path; it is 1 once the cursor's index, descriptor and
		// store have been read.
		int c = 0;
		
	    try 
	    {
	        k1 = (IdxKey)key_it.next();

		    Entity o;
	        IndexCursor ksc = key_it.getIndex();
	        SimpleIndex index = (SimpleIndex)ksc.indexDescriptor;
	        Datastore2 store = ksc.indexDescriptor.getStore();
	        c++;
	        if (k1 == null) 
	        {
	          throw new RuntimeException("k == null");
	        }
	        // The entity pointer must be neither -1 nor 0; both are rejected before any entity
	        // read.
	        if (k1.ptr_entity == -1)
	        { 
	          throw new RuntimeException("(k.ptr_entity == -1)");
	        }      
	        if (k1.ptr_entity == 0)
	        { 
	           throw new RuntimeException("(k.ptr_entity == 0)");
	        }       

	        if (index.dirty)
	        {     
	           ksc.fillKey(k1);
	           String kind_name = (String)k1.get_kind().get_value();

	           long kind_id = store.kindTable.findRecord(kind_name).indexId;
	           IndexSetData indexSet = store.ancestorTable.loadIndexes(kind_id);	           
	        	  
	           o = index.writer.getEntity(k1.ptr_entity, indexSet);      
	           
	           // On the dirty path the loaded entity's key must carry a name id, or the call
	           // fails.
	           if (o.get_key().get_name_id() == null)
	           {
	             throw new RuntimeException("(o_name_id_1 == null)");
	           }      
	        }
	        else
	        {
	           o = index.writer.getEntity(k1.ptr_entity, index.indexSet);
	        }
	        return o;       
	         
	      }
	      catch (IOException ex)
	      {
	        // Only the IOException's message and cause are passed on, not the exception itself.
	        throw new QueryException(ex.getMessage(), ex.getCause());
	      }        
	      catch (Exception ex1) 
	      {
	        
	        // Any other exception lands here, including the RuntimeExceptions thrown above for a
	        // bad key or pointer. Diagnostics are printed and the exception is rethrown as
	        // QueryException with its message and cause.
	        ex1.printStackTrace();
	        CursorBase ksc = (CursorBase )key_it.getIndex();
	        System.out.println("ksc.btree_controller.tree.root.position: " + ksc.tree.root.position);
	        System.out.println("k1.ptr_entity: " + k1.ptr_entity);
	        System.out.println("c: " + c);
	        throw new QueryException(ex1.getMessage(), ex1.getCause());
	      }
	}
	
	
}
