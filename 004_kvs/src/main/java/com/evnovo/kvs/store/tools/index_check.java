/*
 * Collects per-index-set key counts from the datastore's index registry and checks them for
 * agreement. check_index_table walks every record of the index store's default query, opens the
 * described index set through kindRegistry, counts the keys under each indexed column, and stores
 * the counts and column states in an IdxStat keyed by indexSetId. test must run afterwards on the
 * same map: it prints each entry and reports whether a column's count differs from the first
 * column's.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Data consistency checker.
 */
public class index_check {

	/**
	 * Indexed by a record's indexType, so 1, 2 and 3 give KIND, KEY and ANCESTOR; position 0 is
	 * NONE.
	 */
	public static String[] types = new String[] {"NONE", "KIND", "KEY", "ANCESTOR"};
	
	/**
	 * test reads idx_cnt and states at the same positions, one slot per index column.
	 */
	public static class IdxStat {
		public String type;
		public String kind;
		public long is_id = -1;
		public int[] idx_cnt;
		public byte[] states;
	}
	public index_check() {
	}
	
	public void check_index_table(Datastore2 ds_controller, Map<Long, IdxStat> m1) {
		final SimpleIndexController simple_index_controller = ds_controller.indexStore.store;
		IndexQuery simple_iq = simple_index_controller.indexSet.getDefault();
		KeyCursor keysIter = simple_iq.scanAllKeys();
		while (keysIter.hasNext()) {
			IdxKey obj_key_1 = (IdxKey)keysIter.next();
			Entity e = simple_index_controller.findEntity(obj_key_1, simple_iq);
			// A registry entity without a name id on its key aborts the whole scan.
			if (e.get_key().get_name_id() == null) throw new RuntimeException("(o_name_id_1 == null)");
			IndexSetRecord eit = IndexSetRecord.fromEntity(e);
			int[] idx_cnt = null;
			IndexDataHolder ida2_info = null;
			// index types: 1 = kind, 2 = key, 3 = ancestor
			if (eit.indexType == 1) {
				// The three type branches differ only in the type tested; each opens the index set
				// from the record and reads its column metadata as an IndexDataHolder.
				IndexController kind_index_controller = ds_controller.kindRegistry.openFromRecord(eit);
				ida2_info = (IndexDataHolder) kind_index_controller.indexSet.context.indexMeta;
				idx_cnt = check(kind_index_controller.indexSet);
			}
			if (eit.indexType == 2) {
				IndexController key_index_controller = ds_controller.kindRegistry.openFromRecord(eit);
				ida2_info = (IndexDataHolder) key_index_controller.indexSet.context.indexMeta;
				idx_cnt = check(key_index_controller.indexSet);
			}
			if (eit.indexType == 3) {
				IndexController key_index_controller = ds_controller.kindRegistry.openFromRecord(eit);
				ida2_info = (IndexDataHolder) key_index_controller.indexSet.context.indexMeta;
				idx_cnt = check(key_index_controller.indexSet);
			}
			IdxStat ix = new IdxStat();
			ix.type = types[eit.indexType];
			ix.is_id = eit.indexSetId;
			ix.idx_cnt = idx_cnt;
			// The IdxStat enters the map before states is filled; the map holds the same object,
			// so the states set below are still seen by test. A repeated indexSetId replaces the
			// earlier entry.
			m1.put(eit.indexSetId, ix);
			IndexColumn[] columns = ida2_info.columns.indexes;
			ix.states = new byte[columns.length];
			for (int i1 = 0; i1 < columns.length; i1++) {
				ix.states[i1] = columns[i1].state;
			}
		}
	}

	/**
	 * Returns one count per index slot; slots for which isIndexedAt is false stay 0. With three
	 * slots where only slots 0 and 2 are indexed, each holding 5 keys, the result is [5, 0, 5].
	 */
	private int[] check(IndexSet indexSet) {
		int m, s, m_s;
		int[] t1 = new int[indexSet.indexes.indexes.length];
		for (int i = 0; i < t1.length; i++) {
			if (indexSet.isIndexedAt(i)) {
				int n = index_cnt(indexSet.indexes.indexes[i]) ;
				t1[i] = n;
				m_s = n;
			}
		}
		return t1;
	}

	private int index_cnt(IndexQuery iq) {
		int cnt = 0;
		// Counts by a full scan, so the cost grows with the size of the index.
		KeyCursor keysIter = iq.scanAll();
		while (keysIter.hasNext()) {
			IdxKey obj_key_1 = (IdxKey)keysIter.next();
			cnt++;
		}
		return cnt;
	}
	
	/**
	 * The first column's count is the reference: any column with more keys throws, and a column
	 * whose state is not 1 and whose count differs sets the error flag. For counts [10, 10, 7], a
	 * third-column state of 1 leaves the result false; any other state makes it true. t1_sum
	 * totals all counts over all entries, and HashMap order decides the print order.
	 */
	public boolean test(Map<Long, IdxStat> m1) {
		boolean err = false;
		long t1_sum = 0;
		Iterator<Map.Entry<Long, IdxStat>> iter = m1.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, IdxStat> e = iter.next();
			IdxStat t = e.getValue();
			String[] s1 = new String[t.states.length];
			for (int j = 0; j < s1.length; j++) {
				s1[j] = IndexTree.STATE_NAMES[t.states[j]];
			}
			System.out.println("=================================================");
			System.out.println("eit.type: " + t.type);
			System.out.println("eit.index_set_id: " + t.is_id);
			System.out.println("count: " + Arrays.toString(t.idx_cnt));
			System.out.println("states: " + Arrays.toString(s1));
			int t1 = t.idx_cnt[0];
			for (int i = 0; i < t.idx_cnt.length; i++) {
				if (t.idx_cnt[i] > t1) throw new RuntimeException("(t.idx_cnt[i] > id), main idx_cnt < secondary idx_cnt");
				if (t.states[i] != 1 && t.idx_cnt[i] != t1) err = true;
				t1_sum += t.idx_cnt[i];
			}
		}
		System.out.println("t1_sum: " + t1_sum);

		return err;
	}

	public static void main(String[] args) {
		index_check checker1 = new index_check();
	}

}
