/*
 * Counts the keys of every index listed in indexContext and prints the counts with a total.
 * check_index_table scans the index records, opens each index by name with an IndexOpener, counts
 * its keys with a ScanCursor, and stores the name, id and count in a map keyed by index id. test
 * prints each entry in the map's iteration order, followed by the total.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.index.meta.IndexRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.cursor.ScanCursor;
import com.evnovo.kvs.kv.cursor.IndexOpener;
import com.evnovo.kvs.store.Entity;

import java.util.Iterator;
import java.util.Map;

public class index_check_i8b {
	/**
	 * One result per index, holding its name, its id and the number of keys the scan found.
	 */
	public static class i8b_stat{
		public String name;
		public long is_id = -1;
		public long key_count;
	}
	public index_check_i8b() {
	}

	public void check_index_table(Datastore2 controller, Map<Long, i8b_stat> result) throws DataStoreException {
		// One opener serves every index in the scan.
		IndexOpener ui = new IndexOpener(controller);

		IndexCursor root0 = controller.indexContext.tree.getCurrent();

		AbstractIndex index2 = controller.indexContext.tree;
		Cursor cursor = root0.newScanCursor();
		while(cursor.hasNext()) {
			IdxKey k = (IdxKey)cursor.next();
			Entity e = index2.lookup(k, root0);
			
			// A record whose key has no name id stops the check with a RuntimeException.
			if(e.get_key().get_name_id() == null)throw new RuntimeException("(o_name_id_1 == null)");
			
			IndexRecord isr = new IndexRecord(e);

			long count = check(ui.openIndex(isr.name));
				i8b_stat isa = new i8b_stat();
				isa.name = isr.name;
				isa.is_id = isr.id;
				isa.key_count = count;
				// Results are keyed by index id, so a repeated id keeps only the last count.
				result.put(Long.valueOf(isr.id), isa);
		}
	}


	/**
	 * The int count from index_cnt is widened to long.
	 */
	private long check(com.evnovo.kvs.kv.cursor.IndexCursor index) throws DataStoreException {

		return index_cnt(index);
	}


	/**
	 * Walks the index's keys with a ScanCursor and counts each one.
	 */
	private int index_cnt(com.evnovo.kvs.kv.cursor.IndexCursor index) throws DataStoreException {
		int len = 0;

		Cursor cursor = new ScanCursor(index);
		while(cursor.hasNext()) {
			cursor.next();
			len++;
		}
		return len;
	}

	/**
	 * The HashMap has no fixed order; counts of 5 and 7 print a total of 12.
	 */
	public void test(Map<Long, i8b_stat> result) {
		long sum = 0;
		for (Iterator<Map.Entry<Long, i8b_stat>> i = result.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Long, i8b_stat> entry = i.next();
			i8b_stat t = entry.getValue();
			
			System.out.println("=====================");
			System.out.println("name: "+t.name);
			System.out.println("index_id: "+t.is_id);
			System.out.println("count: "+t.key_count);

			sum += t.key_count;
		}
		System.out.println("----------------------");
		System.out.println("total: "+sum);
	}
}
