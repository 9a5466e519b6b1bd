/*
 * Counts the keys in every index of every index set and reports whether secondary counts agree
 * with the main one. check_index_table walks the index handler's keys the same way Index_build
 * does, but only reads. For each index set it records an IdxStat, keyed by indexSetId, with the
 * type name, per-cursor key counts and per-entry states. test then prints each record, throws if a
 * secondary count exceeds the first, and returns whether any index not in state 1 differs from it,
 * so it needs a map filled by check_index_table.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.EntityIndexer;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.Arrays;
import java.util.Map;

public class index_check {

    /**
     * Indexed directly by indexType, so values 0 to 3 map to these names.
     */
    public static  String[] types = {"NONE", "KIND", "KEY", "ANCESTOR"};

    public void check_index_table(Datastore2 ds_controller1, Map<Long, IdxStat> m) {


	SingleIndexHandler handler = ds_controller1.keyQuery.indexHandler;
	IndexCursor ksc_idx = handler.controller.openCursor();
	KeyCursor kc = ksc_idx.openAllKeys();

	while (kc.hasNext()) {
	    IdxKey key23 = (IdxKey) kc.next();
	    Entity index_entity3 = handler.findByIdxKey(key23, ksc_idx);
	    // An index entity without a name id aborts the whole check.
	    if (index_entity3.get_key().get_name_id() == null) {
		throw new RuntimeException("(o_name_id_1 == null)");
	    }

	    int[] idx_cnt = null;
	    EntityMeta eit = EntityMeta.fromEntity(index_entity3);

	    IndexTableData itd = null;
	    EntityIndexer ts_controller = null;
	    Object ts_controller2 = null;

	    // index types: 1 - kind, 2 - key, 3 - ancestor
	    if (eit.indexType == 1) {
		ts_controller = ds_controller1.tsController.createIndexer(eit);
		itd = (IndexTableData) ts_controller.controller.tableHolder.data;

		idx_cnt = check(ts_controller.controller);

	    }
	    if (eit.indexType == 2) {
		ts_controller = ds_controller1.tsController.createIndexer(eit);
		itd = (IndexTableData) ts_controller.controller.tableHolder.data;

		idx_cnt = check(ts_controller.controller);
	    }


	    if (eit.indexType == 3) {

		ts_controller = ds_controller1.tsController.createIndexer(eit);
		itd = (IndexTableData) ts_controller.controller.tableHolder.data;

		idx_cnt = check(ts_controller.controller);

	    }


	    IdxStat t = new IdxStat();
	    t.type = types[eit.indexType];
	    t.is_id = eit.indexSetId;
	    t.idx_cnt = idx_cnt;

	    // A later index entity with the same indexSetId replaces the earlier IdxStat in the map.
	    m.put(eit.indexSetId, t);

	    // STATES
	    IndexData[] idata = itd.tree.entries;
	    // One state per index entry, copied so test can judge each count against its entry's
	    // state.
	    t.states = new byte[idata.length];
	    for (int i = 0; i < idata.length; i++) {
		t.states[i] = idata[i].state;
	    }

	}
    }

    @SuppressWarnings("unused")
    private int[] check(IndexController ts_controller) {
	int t1_sum = 0;

	int[] idx_cnt = new int[ts_controller.cursors.items.length];
	for (int i = 0; i < ts_controller.cursors.items.length; i++) {

	    if (ts_controller.isIndexSet(i)) {
		IndexCursor ksc2 = ts_controller.cursors.items[i];
		int nkeys2 = index_cnt(ksc2);
		t1_sum += nkeys2;
		idx_cnt[i] = nkeys2;
	    } else {
		continue;
	    }
	}
	return idx_cnt;
    }

    /**
     * Counts keys by walking the whole cursor, so the cost is linear in the index size.
     */
    private int index_cnt(IndexCursor ksc2) {
	int nkeys2 = 0;
	KeyCursor kc2 = ksc2.openKeys();
	while (kc2.hasNext()) {
	    IdxKey key2 = (IdxKey) kc2.next();
	    nkeys2++;
	}
	return nkeys2;
    }

    public boolean test(Map<Long, IdxStat> m) {
	boolean t1 = false;

	long t1_sum = 0;

	for (Map.Entry<Long, IdxStat> entry : m.entrySet()) {
	    IdxStat t = entry.getValue();
	    String[] states = new String[t.states.length];
	    for (int i2 = 0; i2 < states.length; i2++) {
		states[i2] = IndexTreeTable.STATE_NAMES[t.states[i2]];
	    }

	    System.out.println("=================================================");
	    System.out.println("eit.type: " + t.type);
	    System.out.println("eit.index_set_id: " + t.is_id);
	    System.out.println("count: " + Arrays.toString(t.idx_cnt));

	    System.out.println("states: " + Arrays.toString(states));

	    // The first count is the reference. For example, with counts [10, 10, 7] and states [x, 2,
	    // 1], position 2 is in state 1 and is skipped, so no error is reported; with states [x, 2,
	    // 2] the 7 differs from 10 and the result is true.
	    long id = t.idx_cnt[0];
	    for (int i = 0; i < t.idx_cnt.length; i++) {
		if (t.idx_cnt[i] > id) {
		    throw new RuntimeException("(t.idx_cnt[i] > id), main idx_cnt < secondary idx_cnt");
		}
		if (t.states[i] != 1) {
		    if (t.idx_cnt[i] != id) {
			t1 = true;
		    }
		}
		// t1_sum totals every count over all index sets and is only printed.
		t1_sum += t.idx_cnt[i];
	    }

	}
	System.out.println("t1_sum: " + t1_sum);

	return t1;
    }

    public static void main(String[] args) {

	index_check p = new index_check();
    }

    /**
     * Per-index-set record filled by check_index_table; is_id stays -1 until it is set there.
     */
    public static class IdxStat {

	public String type;
	public long is_id = -1;
	public int[] idx_cnt;
	public byte[] states;
	public String kind;
    }
}
