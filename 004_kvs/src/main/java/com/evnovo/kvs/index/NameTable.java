/*
 * Keeps a name-to-table-id catalog in a two-index tree: one index keyed by the name column and one
 * keyed by the table-id column, both over the same four-column rows. The constructor builds the
 * index definitions, anchors their roots in pointer slots of the table store's root bucket, and
 * creates the controller. Every lookup and update locks on `tree`. The name-tree loaders first
 * find a row, then open a NameTreeView from its table id and pnr.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.index.records.Columns;
import com.evnovo.kvs.index.records.NameRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.store.Entity;

public class NameTable {

    /**
     * Positions of the two indexes inside the index set; getFirstIndex and getSecondIndex use the
     * literals 0 and 1, so these must stay in step.
     */
    private int slot0 = 0;
    private int slot1 = 1;

    private Datastore2 store;

    public SimpleIndexController tree;


    public NameTable(Datastore2 store) {
        this.store = store;

        // Control node kind (table)
        String index0Kind = "DSROOT25";
        // Control node: root kind/table
        long index0NodeId = 2;

        // Property names are turned into positions within `columns`, so nameIdKey becomes index 0
        // and tableIdKey becomes index 1; reordering `columns` changes what each index covers.
        String[] definitionProperties = { Columns.nameIdKey };
        String[] rootProperties = { Columns.tableIdKey };
        byte momId = -1;

        String[] columns = { Columns.nameIdKey, Columns.tableIdKey, Columns.indexIdKey, Columns.pnrKey  };

        short[] definitionPropertyIndexes = PropertyIds.indexOfNames(definitionProperties, columns);
        short[] rootPropetyIndexes = PropertyIds.indexOfNames(rootProperties, columns);


        // Slot 0 indexes by name and slot 1 by table id; both start with a root value of -1 until
        // one is set below.
        IndexColumn column0 = new IndexColumn(slot0, definitionPropertyIndexes, 0, -1L, momId);
        IndexColumn column1 = new IndexColumn(slot1, rootPropetyIndexes, 0, -1L, momId);

        IndexSet indexSet1 = new IndexSet(new IndexColumn[]{
                column0, column1
        });
        IndexDataBuilder a0IndexSet = new IndexDataBuilder(columns, indexSet1);


        // Control node: root pos
        PageAccessor controlPageAccessor = store.tableStore.getRootBucket();

        // Reserves the pointer at offset 64, then the two roots at 72 (64 + 8) and 80 (64 + 16),
        // in that order.
        controlPageAccessor.pointerTable.allocatePointer(64);
        long root0 = controlPageAccessor.pointerTable.allocatePointer(64 + 8);
        long root1 = controlPageAccessor.pointerTable.allocatePointer(64 + 16);

        // When allocatePointer returns -1 the slot's root is left as configured in its
        // IndexColumn.
        if (root0 != -1) {
            a0IndexSet.setValue(slot0, root0);
        }
        if (root1 != -1) {
            a0IndexSet.setValue(slot1, root1);
        }

        tree = new SimpleIndexController(store, index0NodeId, a0IndexSet, (byte) 0);
        long indexSetLength = tree.indexSet.indexes.indexes.length;
        tree.indexSet.indexes.indexes[slot0].setLazyValues(true);
        tree.indexSet.indexes.indexes[slot1].setLazyValues(true);
    }


    public IndexQuery getFirstIndex() {
        return tree.indexSet.indexes.indexes[0];
    }

    public IndexQuery getSecondIndex() { return tree.indexSet.indexes.indexes[1]; }


    public void insertEntity(Entity entity) {
        // All access is synchronized on `tree`; the nested calls below re-enter the same monitor,
        // which Java allows because monitors are reentrant.
        synchronized (tree) {
            tree.updateKey(entity);
        }
    }


    public String getNameById(Long id) {
        synchronized (tree) {
            Entity entity = findEntityById(id);
            if (entity == null) {
                return null;
            }
            String name = (String)entity.get_property(Columns.nameIdKey);
            return name;
        }
    }

    public long getTableIdByName(String name) {
        synchronized (tree) {
            Entity entity = findEntityByName(name);
            long tblId = (Long) entity.get_property(Columns.tableIdKey);
            return tblId;
        }
    }


    public Entity findEntityById(Long id) {
        synchronized (tree) {
            IdxKey key = IndexKeys.fromIdValue(id);
            // Id lookups go through the second index, the one built on tableIdKey.
            Entity entity = tree.findEntity(key, getSecondIndex());
            return entity;
        }
    }

    public Entity findEntityByName(String name) {
        synchronized (tree) {

            // The key carries only the name, matching the first index's single nameIdKey column.
            IdxKey key = IndexKeys.fromNameOnly(name);

            IndexQuery indexQuery = getFirstIndex();

            Entity entity = tree.findEntity(key, indexQuery);
            return entity;
        }
    }

    public NameRecord findRecordByName(String name) {
        synchronized (tree) {
            Entity entity = findEntityByName(name);
            NameRecord record = null;
            if (entity != null) {
                record = NameRecord.fromEntity(entity);
            }
            return record;
        }
    }


    public NameRecord findRecordById(long tblId) {
        synchronized (tree) {
            Entity entity = findEntityById(tblId);
            NameRecord record = null;
            if (entity != null) {
                record = NameRecord.fromEntity(entity);
            }
            return record;
        }
    }


    public static class TableEntry {
        public String name;
        public long tableId;

        private int slot = -1;

        public TableEntry(String name, long tableId) {
            this.name = name;
            this.tableId = tableId;
        }



    }

    /**
     * The lock is held only inside findRecordByName; the NameTreeView is built and read
     * afterwards, outside it. A null return means the name has no row.
     */
    public NameList loadTreeByName(String tblName) {
        NameRecord record = findRecordByName(tblName);
        if (record == null) {
            return null;
        }
        NameTreeView tree = new NameTreeView(store, record.tableId, record.pnr);
        NameList list = tree.loadNames();
        return list;
     }



    /**
     * Same flow as loadTreeByName, but the row is found through the table-id index.
     */
    public NameList loadTreeById(long tblId) {

        NameRecord record = findRecordById(tblId);
        if (record == null) {
            return null;
        }
        NameTreeView tree = new NameTreeView(store, record.tableId, record.pnr);
        NameList list = tree.loadNames();
        return list;

    }


    /**
     * Asks the name index for the key alone, without loading the matching entity.
     */
    private boolean containsName(String kindName) {
        synchronized (tree) {
            IdxKey key = IndexKeys.fromNameOnly(kindName);
            boolean contains = tree.indexSet.containsKey(key, getFirstIndex());
            return contains;
        }

    }

    /**
     * Calls tree.flush() under the lock; this method prints nothing itself.
     */
    public void printRecord() {
        synchronized (tree) {
            tree.flush();
        }
    }


}
