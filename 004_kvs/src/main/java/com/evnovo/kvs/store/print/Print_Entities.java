/*
 * Prints every kind and every entity in a Datastore. print first dumps the kind table through
 * Test_16_print. kinds then scans all keys of the root table's default index, loads each kind
 * entity and reads its NAME_ID, and addKindSort runs a kind query for that name and prints each
 * entity's path. The two counters are only ever added to, so calling print twice on one instance
 * adds to the earlier totals.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.store.query.QueryIterator;

import java.util.HashMap;

public class Print_Entities {

	Test_16_print print;
	Datastore datastore;
	Datastore2 ds_controller;
	private int total_entities = 0;
	private int total_values = 0;
	
	public Print_Entities(Datastore datastore) {
		super();
		this.datastore = datastore;
		ds_controller = datastore.ds_controller;
	}

	public void print () throws QueryException{
		// The controller is read again here, so printing uses the datastore's current controller
		// rather than the one seen at construction.
		ds_controller = datastore.ds_controller;
		print = new Test_16_print(ds_controller);
		print.print_kind_table();
		
		kinds();
		
		System.out.println("total_entities: " + total_entities);
		System.out.println("total_values: " + total_values);
		System.out.println("Done.");
	}
	
	
	private void kinds() throws QueryException {
		
		int n_kinds = 0;
		IndexQuery root_idr = ds_controller.rootTable.tree.indexSet.getDefault();
		IndexSet root_tc = ds_controller.rootTable.tree.indexSet;
		HashMap<String, Long> kts = new HashMap<String, Long>();
		
		KeyCursor it_root = root_idr.scanAllKeys();
		while(it_root.hasNext()){
			IdxKey secondary_key = (IdxKey) it_root.next();
			
			Entity kind = root_tc.findEntity(secondary_key, root_idr);
			Object o_name_id_1 = kind.get_key().get_name_id();
			// Every kind entity must have a name id; a missing one aborts the whole print.
			if(o_name_id_1 ==null){
				throw new RuntimeException("(o_name_id_1 == null)");
			}
			
			String kind_name = (String) kind.get_property("NAME_ID");
			long kind_id = (Long) kind.get_property("TBL_ID");
					
			System.out.println("kind_name: " + kind_name) ;
			
			addKindSort(kind_name);
			n_kinds++;
		}
		System.out.println("n_kinds: " + n_kinds) ;
	}


	private void addKindSort(String kind) throws QueryException {
		// a kind query runs in name_id order (the kind's primary index)
		int cnt = 0;
		QueryIterator it = datastore.iterator(new Query(kind));
		while (it.has_next()) {
			Entity e = it.next();
			System.out.println("path: " + e.get_key().get_path());
			// Counts property entries, so an entity with three properties adds three.
			total_values += e.get_properties().size();
			cnt++;
		}
		total_entities += cnt;
		System.out.println("cnt: " + cnt);

	}
}
