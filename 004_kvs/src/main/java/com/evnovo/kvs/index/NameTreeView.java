/*
 * Opens the name tree of one table: a SimpleIndexController whose rows carry PNID, NAMES and R1,
 * indexed once on PNID at slot 0. The pnr passed in is the stored root of that index, and -1 means
 * no root is set. loadNames scans every key, fetches each row as a PnidRecord, and packs the
 * results into a NameList. All access to the controller synchronizes on tree.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.index.records.Columns;
import com.evnovo.kvs.index.records.PnidRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class NameTreeView {
    public static final int ROOT_SLOT = 0;
    private final long treeId;

    public SimpleIndexController tree;


    public NameTreeView(Datastore2 store, long treeId, long pnr) {
        this.treeId = treeId;
        String[] columns = { Columns.pnidKey, Columns.namesKey, Columns.reserved1Key };
        String[] rootKeys = { Columns.pnidKey };

        // Position of PNID within columns, used as the key property of the only index.
        short[] repeartedKeyIndexes = PropertyIds.indexOfNames(rootKeys, columns);

        int slot = ROOT_SLOT;
        byte momId = -1;

        IndexColumn idColumn = new IndexColumn(slot, repeartedKeyIndexes, 0, -1L, momId) ;
        IndexSet a0IndexSet = new IndexSet(new IndexColumn[] { idColumn });
        // Wraps the same column array in a second IndexSet, which is the one handed to the
        // builder.
        IndexSet indexSet1 = new IndexSet(a0IndexSet.indexes);
        IndexDataBuilder a0IndexSet1 = new IndexDataBuilder(columns, indexSet1);

        // -1 comes from NameRecord's default or from IndexRegistry.createRootEntity and means the
        // tree has no root yet, so the builder keeps its default.
        if (pnr != -1) {
            a0IndexSet1.setValue(slot, pnr);
        }

        tree = new SimpleIndexController(store, treeId, a0IndexSet1, (byte) 2);
        tree.indexSet.indexes.indexes[0].setLazyValues(true);
    }


    public long getTreeId() {
        return treeId;
    }


    public void insertEntity(Entity entity) {
        synchronized (tree) {
            tree.updateKey(entity);
        }
    }


    public Entity findEntityById(long id) {
        synchronized (tree) {
            IndexQuery indexQuery = getIndex();

            // Builds the key with IndexKeys.fromPrimitiveIdAlt; findEntity returns whatever the
            // controller gives for a missing id.
            IdxKey key = IndexKeys.fromPrimitiveIdAlt(id);
            Entity entity = tree.findEntity(key, indexQuery);

            return entity;
        }
    }


    public IndexQuery getIndex() {
        synchronized(tree) {
            return tree.indexSet.indexes.indexes[0];
        }
    }


    /**
     * Passes the found entity directly to PnidRecord.fromEntity, so the id must exist.
     */
    public PnidRecord getRecordById(long tblId) {
        Entity entity = findEntityById(tblId);
        PnidRecord record = PnidRecord.fromEntity(entity);
        return record;
    }


    public NameList loadNames() {
        return buildNames();

    }

    /**
     * Each key of the scan is resolved to its row, and the largest pnid seen is tracked so that
     * byPnid can be sized. For example, with pnids 1 and 3, maxPnid is 3 and byPnid has length 4,
     * with slots 0 and 2 left null. With no rows, maxPnid stays -1 and byPnid has length 0.
     */
    private NameList buildNames() {

        synchronized(tree) {
            ArrayList<PnidRecord> namesList = new ArrayList<PnidRecord>();
            short maxPnid = -1;

            IndexQuery indexQuery = getIndex();

            KeyCursor keys = indexQuery.scanAllKeys();
            while (keys.hasNext()) {
                IdxKey k = (IdxKey)keys.next();
                Entity entity = tree.findEntity(k, indexQuery);
                PnidRecord record = PnidRecord.fromEntity(entity);
                if (record.pnid > maxPnid) {
                    maxPnid = record.pnid;
                }
                namesList.add(record);
            }

            PnidRecord[] entries = namesList.toArray(new PnidRecord[namesList.size()]);
            PnidRecord[] byPnid = new PnidRecord[maxPnid + 1];
            for (int i = 0; i < entries.length; i++ ) {
                PnidRecord record = entries[i];
                // Records with pnid 0 or below stay in entries but get no slot in byPnid.
                if (record.pnid > 0) {
                    byPnid[record.pnid] = record;
                }
            }

            NameList list = new NameList();
            list.maxPnid = maxPnid;
            list.entries = entries;
            list.byPnid = byPnid;
            return list;
        }



    }


}
