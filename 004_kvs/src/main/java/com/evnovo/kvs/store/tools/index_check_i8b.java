/*
 * Counts the keys of every named index listed in the key store and prints them. check_index_table
 * reads each NodeRecord from the key store's default query, prints its fields, opens the index
 * named by nodeName through an IndexOpener and counts its keys by forward iteration, storing the
 * count in an i8b_stat keyed by nodeId. test then prints each entry and the grand total; unlike
 * index_check, it applies no consistency rule.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.index.records.NodeRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.kv.cursor.IndexHandle;
import com.evnovo.kvs.kv.cursor.IndexOpener;
import com.evnovo.kvs.store.Entity;

import java.util.Iterator;
import java.util.Map;

/**
 * Data consistency checker.
 */
public class index_check_i8b {

	public static class i8b_stat {
		public String name;
		public long is_id = -1;
		public long key_count;
	}
	public index_check_i8b() {
	}

	public void check_index_table(Datastore2 ds_controller, Map<Long, i8b_stat> m1) {
		// One opener serves every record in the scan.
		IndexOpener op = new IndexOpener(ds_controller);
		final SimpleIndexController simple_index_controller = ds_controller.keyStore.store;
		IndexQuery simple_iq = simple_index_controller.indexSet.getDefault();
		KeyCursor keysIter = simple_iq.scanAllKeys();
		while (keysIter.hasNext()) {
			IdxKey obj_key_1 = (IdxKey)keysIter.next();
			Entity e = simple_index_controller.findEntity(obj_key_1, simple_iq);
			// A record whose key has no name id stops the scan with an exception.
			if (e.get_key().get_name_id() == null) throw new RuntimeException("(o_name_id_1 == null)");
			NodeRecord eit = NodeRecord.fromEntity(e);
			System.out.println("eit.nid: "+ eit.nodeName);
			System.out.println("eit.r1: "+ eit.parentRef);
			System.out.println("eit.r2: "+ eit.childRef);
			System.out.println("eit.root_ptr: "+ eit.rootPos);
			IndexHandle ih = op.open(eit.nodeName);
			long i8b1_key_count = check(ih);
			i8b_stat ix = new i8b_stat();
			ix.name= eit.nodeName;
			ix.is_id = eit.nodeId;
			ix.key_count = i8b1_key_count;
			// Records sharing a nodeId keep only the last one seen.
			m1.put(eit.nodeId, ix);
		}
	}

	private long check(IndexHandle ih) {
		return index_cnt(ih);
	}

	/**
	 * Walks the forward iterator to its end, counting each key; check widens the int result to
	 * long.
	 */
	private int index_cnt(IndexHandle ih) {
		KeyCursor i8b_scan = ih.forwardIterator();
		int cnt = 0;
		while (i8b_scan.hasNext()) {
			i8b_scan.next();
			cnt++;
		}
		return cnt;
	}

	public void test(Map<Long, i8b_stat> m1) {
		long t1_sum = 0;
		Iterator<Map.Entry<Long, i8b_stat>> iter = m1.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, i8b_stat> e = iter.next();
			i8b_stat t = e.getValue();
			System.out.println("=====================");
			System.out.println("name: " + t.name);
			System.out.println("index_id: " + t.is_id);
			System.out.println("count: " + t.key_count);
			t1_sum += t.key_count;

		}
		System.out.println("----------------------");
		System.out.println("total: " + t1_sum);
	}

}
