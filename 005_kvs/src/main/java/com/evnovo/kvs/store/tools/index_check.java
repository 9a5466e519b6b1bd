/*
 * Collects per-cursor entry counts for every index set in the ancestor table so that inconsistent
 * indexes can be found. check_index_table scans the set records, opens each set through
 * pageTable.openEntityCursor, counts the entries of each indexed cursor, and stores the counts and
 * the property kinds in an IdxStat keyed by set id. test then prints every IdxStat and returns
 * true when any set has a cursor whose count differs from its first cursor's count.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class index_check {
	/**
	 * One result per index set: type is the name taken from types, idx_cnt holds one count per
	 * cursor, and states holds the kind byte of each property definition.
	 */
	public static class IdxStat{
		public String type;
		public long is_id = -1;

		public int[] idx_cnt;

		public byte[] states;
		public String kind;
	}
	/**
	 * Indexed by indexType, so type 1 maps to "KIND", 2 to "KEY" and 3 to "ANCESTOR".
	 */
	public static String[] types = new String[] {"nONE","KIND","KEY","ANCESTOR"};

	public index_check() {
	}

	public void check_index_table(Datastore2 controller, Map<Long, IdxStat> result) throws DataStoreException {
		AbstractIndex index = controller.ancestorTable.tree;
		IndexCursor root0 = index.getCurrent();

		AbstractIndex index2 = controller.ancestorTable.tree;
		Cursor cursor = root0.newScanCursor();
		while(cursor.hasNext()) {
			IdxKey k = (IdxKey)cursor.next();
			Entity e = index2.lookup(k, root0);
			
			if(e.get_key().get_name_id() == null)throw new RuntimeException("(o_name_id_1 == null)");
			
			IndexSetRecord isr = new IndexSetRecord(e);
			IndexSetData index_set = null;

			int[] s = null;
			// Types 1, 2 and 3 are opened and counted the same way.
			if(isr.indexType == 1) {
				UpsertIndex t1 = controller.pageTable.openEntityCursor(isr);

				index_set = (IndexSetData)t1.indexSet;
				s = check(t1);
			}
			if(isr.indexType == 2) {
				UpsertIndex t1 = controller.pageTable.openEntityCursor(isr);

				index_set = (IndexSetData)t1.indexSet;
				s = check(t1);
			}
			if(isr.indexType == 3) {
				UpsertIndex t1 = controller.pageTable.openEntityCursor(isr);

				index_set = (IndexSetData)t1.indexSet;
				s = check(t1);
			}
			
				IdxStat is = new IdxStat();
				is.type = types[isr.indexType];
				is.is_id = isr.indexSetId;
				is.idx_cnt = s;
				// A later record with the same set id replaces the earlier result.
				result.put(Long.valueOf(isr.indexSetId), is);
				
			// The states come from the definitions of the opened index set, in the same order as
			// its defs array.
			PropertyDef[] prop_ks = index_set.data.defs;
			is.states = new byte[prop_ks.length];
			for (int i = 0; i < prop_ks.length; i++) {
				is.states[i] = prop_ks[i].kind;
			}
		}
	}


	/**
	 * The array has one slot per controller cursor, and slots whose position is not indexed stay
	 * 0.
	 */
	private int[] check(AbstractIndex index) throws QueryException {
		int[] a = new int[index.controller.cursors.length];

		for (int i = 0; i < index.controller.cursors.length; i++) {
			if(index.isIndexed(i)) {
				int len0 = index_cnt(index.controller.cursors[i]);
				a[i] = len0;
			}
		}
		return a;
	}


	/**
	 * Counts by scanning the whole cursor, so the cost grows with the number of entries.
	 */
	private int index_cnt(IndexCursor index) throws QueryException {
		int len = 0;

		Cursor cursor = index.newCursor();
		while(cursor.hasNext()) {
			cursor.next();
			len++;
		}
		return len;
	}

	/**
	 * With counts [10,10,9] the result is true; with [10,11] a RuntimeException is thrown, because
	 * no cursor may hold more entries than the first. A slot left at 0 also differs from a nonzero
	 * first count, and sum adds up the counts of all sets.
	 */
	public boolean test(Map<Long, IdxStat> result) {
		boolean bad = false;

		long sum = 0;
		for (Iterator<Map.Entry<Long, IdxStat>> i = result.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Long, IdxStat> entry = i.next();
			IdxStat t = entry.getValue();
				String[] states = new String[t.states.length];
				for (int j = 0; j < states.length; j++) {
					// Each kind byte is used directly as an index into STATE_NAMES.
					states[j] = PropTreeTable.STATE_NAMES[t.states[j]];
					
				}
			System.out.println("=================================================");
			System.out.println("eit.type: "+t.type);
			System.out.println("eit.index_set_id: "+t.is_id);
			System.out.println("count: "+Arrays.toString(t.idx_cnt));
			System.out.println("states: "+Arrays.toString(states));

			int id = t.idx_cnt[0];
			for (int j = 0; j < t.idx_cnt.length; j++) {
				if(t.idx_cnt[j] > id)throw new RuntimeException("(t.idx_cnt[i] > id)");
				if(t.idx_cnt[j] != id) {
					bad = true;
				}
				sum += t.idx_cnt[j];
			}
		}
		System.out.println("t1_sum: "+sum);
		return bad;
	}
	/**
	 * Only creates the checker; no store is opened.
	 */
	public static void main(String[] args) {
		new index_check();

	}
}
