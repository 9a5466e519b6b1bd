/*
 * Lists every entity of every kind: it scans the kind table's index, looks up each kind entity,
 * and queries that kind's entities, printing each path. Per-kind counts, query times and a running
 * total are printed. print is the only entry point, as kinds is private.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryResultIterator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Print_Entities {
	Test_16_print print;
	Datastore datastore;
	Datastore2 ds_controller;
	/**
	 * Running entity count across all kinds; it is never reset, so a second print call adds to the
	 * first.
	 */
	int total = 0;

	public Print_Entities(Datastore datastore) {
		this.datastore = datastore;
		this.ds_controller = datastore.ds_controller;
	}

	public void print() throws DataStoreException, IOException {
		ds_controller = datastore.ds_controller;
		print = new Test_16_print(ds_controller);
		print.print_kind_table();
		kinds();
		System.out.println("total: " + total);
		System.out.println("Done.");
	}

	private void kinds() throws DataStoreException, IOException {
		int n_kinds = 0;
		
		// The scan cursor comes from the index's current cursor, which is also passed to lookup to
		// fetch the entity for each key.
		IndexCursor o_idx_cursor = ds_controller.kindTable.table
				.getCurrent();
		AbstractIndex o_index = ds_controller.kindTable.table;
		
		Map<Long, String> map = new HashMap<Long, String>();		
		

		Cursor cursor = o_idx_cursor.newScanCursor();
		while (cursor.hasNext()) {
			Object key = cursor.next();
			Entity entity = o_index.lookup((IdxKey) key, o_idx_cursor);

			if (entity.get_key().get_name_id() == null) {
				throw new RuntimeException("(o_name_id_1 == null)");
			}

			// The kind entity's NAME_ID property is the kind name used for the per-kind query.
			String name_id = (String) entity.get_property_value("NAME_ID");
			long tbl_id = (long) entity.get_property_value("TBL_ID");
			System.out.println("kind_name: " + name_id);
			
			print_kind_entities(name_id);
			n_kinds++;
		}
		System.out.println("n_kinds: " + n_kinds);
	}

	private void print_kind_entities(String kind_name) throws IOException, DataStoreException {
		System.out.println("print kind: ");
		long start_time = System.currentTimeMillis();
		int cnt = 0;
		
		// Entities are sorted on NAME_ID with direction 1; the timing covers preparing the query
		// and iterating every result, printing included.
		Query q = new Query(kind_name).addSort("NAME_ID", 1);
		QueryResultIterator<Entity> it = this.datastore.prepare(q).asQueryResultIterator();
		while(it.hasNext()) {
			Entity entity_next = it.next();
			System.out.println("path: " + entity_next.get_key().get_path());
			if (entity_next == null) {
				throw new RuntimeException("(entity == null)");
			}
			cnt++;
		}

		long end_time = System.currentTimeMillis();
		long query_time = end_time - start_time;
		total += cnt;
		System.out.println("query time: " + query_time);
		System.out.println("cnt: " + cnt);
		
	}

}
