/*
 * Rebuilds secondary indexes of a datastore, with all work done in the constructor.
 * check_index_table walks every key of the index handler's cursor, loads the index entity behind
 * it, and builds an EntityIndexer from its EntityMeta. build then refills each index entry in
 * state 2 from the indexer's own cursor and commits. Afterwards update_index_state moves the
 * stored state-2 entries of that index set to state 3. The build counter records how many indexes
 * were refilled; the build_test variants repeat the refill or the count while printing key counts.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.EntityIndexer;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

/**
 * Перестроить индексы датастора.
 */
public class Index_build {

    Datastore2 ds_controller;
    private ArrayList<Long> ids = new ArrayList<Long>();
    /**
     * Counts indexes refilled by build(EntityIndexer), one per state-2 entry; it is reset in the
     * constructor and printed once the run ends.
     */
    int build;

    /**
     * Constructing the object performs the whole rebuild on the given controller and prints the
     * number of indexes built.
     */
    public Index_build(Datastore2 ds_controller1) {
        ds_controller = ds_controller1;

        build = 0;

        System.out.println("------------ Building Indexes --------");
        check_index_table();
        System.out.println("indexes build: " + build);
        System.out.println("Done.");
    }

    public void check_index_table() {

        SingleIndexHandler handler = ds_controller.keyQuery.indexHandler;
        IndexCursor ksc_idx = handler.controller.openCursor();
        KeyCursor kc = ksc_idx.openAllKeys();

        while (kc.hasNext()) {
            IdxKey key23 = (IdxKey) kc.next();
            Entity index_entity3 = handler.findByIdxKey(key23, ksc_idx);
            System.out.println("-------------------------------------");
            // Every index entity must carry a name id; the first one without it aborts the whole
            // rebuild.
            if (index_entity3.get_key().get_name_id() == null) {
                throw new RuntimeException("(o_name_id_1 == null)");
            }

            EntityMeta eit = EntityMeta.fromEntity(index_entity3);

            EntityIndexer ts_controller = null;

            // index types: 1 - kind, 2 - key, 3 - ancestor
            if (eit.indexType == 1) {
                System.out.println("building IndexTable.INDEX_TYPE_KIND: " + index_entity3.get_key().get_name_id());
                ts_controller = ds_controller.tsController.createIndexer(eit);
            }
            if (eit.indexType == 2) {
                System.out.println("building IndexTable.INDEX_TYPE_KEY");
                ts_controller = ds_controller.tsController.createIndexer(eit);
            }
            if (eit.indexType == 3) {
                System.out.println("building IndexTable.INDEX_TYPE_ANCESTOR");
                ts_controller = ds_controller.tsController.createIndexer(eit);
            }

            if (ids.contains(handler.getEntityPtr())) {
                throw new RuntimeException("ids.contains(ts_controller.get_table_id())");
            }
            ids.add(ts_controller.getCount());

            build(ts_controller);
            
            // The entry is looked up again through the controller after the rebuild and commit,
            // and update_index_state takes indexSetId, ownerKindId and ownerKeyId from this
            // re-read entity.
            Entity index_entity2 = handler.controller.findKeyEntry(key23, ksc_idx);
            update_index_state(index_entity2);
        }
    }

    /**
     * Marks rebuilt indexes as done: each entry of the index set whose state is 2 gets its tree
     * entity's STATE property set to 3 and saved. For example, entries with states 2, 1, 2 end as
     * 3, 1, 3.
     */
    private void update_index_state(Entity e1) {
        EntityMeta eit = EntityMeta.fromEntity(e1);
        IndexTreeTable eit2 = new IndexTreeTable(ds_controller, eit.indexSetId, eit.ownerKindId, eit.ownerKeyId);
        
        IndexData[] idx = ds_controller.keyQuery.getIndexSet(eit.indexSetId).data.entries;

        for (int i = 0; i < idx.length; i++) {
            // An entry whose prefix is the single byte 0 is left untouched whatever its state.
            if (idx[i].prefix.length == 1 && idx[i].prefix[0] == 0) {
                continue;
            }
            if (idx[i].state == 2) {
                Entity e11 = eit2.findTreeEntity(idx[i].id);
                e11.set_property("STATE", (byte) 3);
                eit2.saveEntity(e11);
            }
        }
    }
    /**
     * Refills every index entry in state 2 from the cursor opened on the indexer's controller,
     * committing after each one. For example, entry states [s0, 2, 1, 2] refill positions 1 and 3
     * and raise build by 2.
     */
    private void build(EntityIndexer ts_controller) {

        IndexCursor ksc_name_id = ts_controller.controller.openCursor();
        IndexTableData itd = (IndexTableData) ts_controller.controller.tableHolder.data;

        IndexData[] idata = itd.tree.entries;

        // The loop starts at 1, so entry 0 is never refilled; its cursor is the source the others
        // are filled from.
        for (int i = 1; i < idata.length; i++) {

            if (idata[i].state == 2) {
                build++;

                IndexCursor ksc2 = ts_controller.controller.cursors.items[i];
                // The target cursor is cleared before it is refilled, so it ends up holding only
                // keys taken from the source.
                ksc2.clear();

                build(ksc_name_id, ksc2);
                ts_controller.commit();

            }
        }
    }
    
    /**
     * Adds one key to ksc2 for each key of the source, built from that key's ptr_entity alone. The
     * target therefore holds one entry per source entity, in source order.
     */
    private void build(IndexCursor ksc_name_id, IndexCursor ksc2) {
        int nkeys = 0;

        KeyCursor kc2 = ksc_name_id.openKeys();
        while (kc2.hasNext()) {
            IdxKey key2 = (IdxKey) kc2.next();
            ksc2.add(new IdxKey(key2.ptr_entity));
            nkeys++;
        }
    }
    
    /**
     * Same selection and refill as build(EntityIndexer), but it also prints the entry count and
     * uses the key-count-printing variant.
     */
    private void build_test(EntityIndexer ts_controller) {

        IndexCursor ksc_name_id = ts_controller.controller.openCursor();
        IndexTableData itd = (IndexTableData) ts_controller.controller.tableHolder.data;

        IndexData[] idata = itd.tree.entries;
        
        System.out.println("idata.length: " + idata.length);

        for (int i = 1; i < idata.length; i++) {

            if (idata[i].state == 2) {
                build++;

                IndexCursor ksc2 = ts_controller.controller.cursors.items[i];
                ksc2.clear();

                build_test(ksc_name_id, ksc2);
                ts_controller.commit();

            }
        }
    }

    /**
     * Walks the source keys and prints how many there are without writing anything to ksc2.
     */
    private void build_test_cnt(IndexCursor ksc_name_id, IndexCursor ksc2) {
        int nkeys = 0;

        KeyCursor kc2 = ksc_name_id.openKeys();
        while (kc2.hasNext()) {
            IdxKey key2 = (IdxKey) kc2.next();
            IdxKey id2 = new IdxKey(key2.ptr_entity);
            nkeys++;
        }
        System.out.println("nkeys: " + nkeys);
    }
    
    /**
     * Same refill as build(IndexCursor, IndexCursor), followed by printing the number of keys
     * added.
     */
    private void build_test(IndexCursor ksc_name_id, IndexCursor ksc2) {
        int nkeys = 0;

        KeyCursor kc2 = ksc_name_id.openKeys();
        while (kc2.hasNext()) {
            IdxKey key2 = (IdxKey) kc2.next();
            ksc2.add(new IdxKey(key2.ptr_entity));
            nkeys++;
        }
        System.out.println("nkeys: " + nkeys);
    }
   
}
