package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.PropDefArray;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds the index set a table uses for an entity, or builds it: tree 0 is the key index (NAME_ID), then one tree
 * per declared property definition, then one per entity property name not yet covered (indexed when auto,
 * otherwise only registered as a name). A set that lacks trees grows in place, keeping its id and the trees it has.
 */
public final class IndexSetLoader {

	/** tree states, as in PropTreeTable.STATE_NAMES */
	static final byte READY = 2;
	static final byte EXCLUDED = 3;

	private IndexSetTable table;
	private Entity data;
	private PropDefArray propDefs;
	private boolean auto;
	private long keyId = -1;
	private byte indexType = 1;

	public IndexSetLoader(IndexSetTable table, Entity data, PropDefArray propDefs, boolean auto) {
		this.table = table;
		this.data = data;
		this.propDefs = propDefs;
		this.auto = auto;
	}

	/** for the index sets of an ancestor key: 2 = the key's own set, 3 = the set of the key and one kind */
	IndexSetLoader(IndexSetTable table, Entity data, PropDefArray propDefs, boolean auto, long keyId, byte indexType) {
		this(table, data, propDefs, auto);
		this.keyId = keyId;
		this.indexType = indexType;
	}

	public IndexSetData resolveIndexSet(long indexSetId, long tableId) throws DataStoreException {
		try {
			ArrayList<PropertyDef> defs = new ArrayList<PropertyDef>();
			if (indexSetId != -1) {
				defs.addAll(Arrays.asList(table.loadIndexes(indexSetId).data.defs));
			} else {
				defs.add(new PropertyDef(0, new String[] { "NAME_ID" }, -1L, READY));
			}
			int known = indexSetId != -1 ? defs.size() : 0;

			for (PropertyDef def : propDefs.defs) {
				if (find(defs, def.names) == null) {
					defs.add(new PropertyDef(defs.size(), def.names, -1L, def.kind));
				}
			}
			for (String name : data.get_properties().keySet()) {
				if (find(defs, new String[] { name }) == null) {
					defs.add(new PropertyDef(defs.size(), new String[] { name }, -1L, auto ? READY : EXCLUDED));
				}
			}

			if (indexSetId != -1 && defs.size() == known) {
				return table.loadIndexes(indexSetId);
			}

			Datastore2 store = table.tree.getStore();
			long setId = indexSetId;
			PropTreeTable trees;
			if (setId == -1) {
				setId = store.counter.next();
				trees = new PropTreeTable(store, table.store, setId, -1L, -1L);
			} else {
				IndexSetRecord rec = new IndexSetRecord(table.findById(setId));
				trees = new PropTreeTable(store, table.store, setId, rec.rootPtrTreeId, rec.rootPnames);
			}

			for (int i = known; i < defs.size(); i++) {
				PropertyDef def = defs.get(i);
				Entity row = new Entity((long) def.index);
				row.set_property("PROP_TREE_ID", Integer.valueOf(def.index));
				row.set_property("PROP_NAMES", String.join("|", def.names));
				row.set_property("IDX_PERM", Integer.valueOf(-1));
				row.set_property("STATE", Byte.valueOf(def.kind));
				row.set_property("IDX_ROOT", Long.valueOf(-1L));
				trees.putEntity(row);
			}

			if (indexSetId == -1) {
				IndexSetRecord rec = new IndexSetRecord(setId, keyId, tableId, indexType,
						trees.getPropTreeIndex().tree.rootPosition(), trees.getPropNamesIndex().tree.rootPosition());
				rec.toEntity();
				table.putEntity(rec.entity);
			}
			return table.loadIndexes(setId);
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	private static PropertyDef find(ArrayList<PropertyDef> defs, String[] names) {
		for (PropertyDef def : defs) {
			if (Arrays.equals(def.names, names)) {
				return def;
			}
		}
		return null;
	}
}
