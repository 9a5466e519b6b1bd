/*
 * Opens the index structures of kinds and keys. Each method resolves a name or record to an
 * index-set id, loads that set through IndexSetManager, picks a column layout and wraps both in an
 * IndexController or a TypedIndexSet. Kind tables take their layout from the root name table,
 * while key tables use a fixed single NAME_ID column. The constructor caches the store, the tables
 * and the common bucket from the given Datastore2, and all open methods share them. An index-set
 * id of -1 makes the open methods throw.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.cache.Registry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.index.records.KeyRecord;
import com.evnovo.kvs.index.records.NameRecord;
import com.evnovo.kvs.index.records.PnidRecord;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;

public class TableOpener {

	private Datastore2 context;
	private IndexSetManager store;
	private NameTable kinds;
	private KeyTable keys;
	private PageAccessor idSource;

	/**
	 * The common bucket is fetched once here and used as the id source for the opened indexes,
	 * while createTable and createTableForKey fetch it again.
	 */
	public TableOpener(Datastore2 datastore) {
		this.context = datastore;
		this.idSource = datastore.tableStore.getCommonBucket();
		this.store = datastore.indexStore;
		this.kinds = datastore.rootTable;
		this.keys = datastore.kindIndex;
	}

	/**
	 * Chooses layout and mode from rec.indexType: 1 gives the kind layout with mode 5, 3 the kind
	 * layout with mode 6, and 2 the NAME_ID layout with mode 6. Any other type returns null after
	 * the set has already been loaded.
	 */
	public IndexController openFromRecord(IndexSetRecord rec) {
		long index_set_id = rec.indexSetId;

		if (index_set_id == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexDataHolder e_iset = store.loadIndexSet(index_set_id);
		IndexController index = null;

		if (rec.indexType == 1) {
			NameList config = kinds.loadTreeById(rec.kindId);
			index = new IndexController(context, null, idSource, e_iset, config, (byte) 5);
			// The changed flag is cleared for layouts read from the kind table and set for the
			// built NAME_ID layout, as openKey also does.
			index.indexSet.context.changed = false;
		}

		if (rec.indexType == 3) {
			NameList config = kinds.loadTreeById(rec.kindId);
			index = new IndexController(context, null, idSource, e_iset, config, (byte) 6);
			index.indexSet.context.changed = false;
		}

		if (rec.indexType == 2) {
			NameList config = nameIndexConfig();
			index = new IndexController(context, null, idSource, e_iset, config, (byte) 6);
			index.indexSet.context.changed = true;
		}

		return index;
	}

	// single-column layout used by key tables: root pnid mapped to NAME_ID
	private static NameList nameIndexConfig() {
		final PnidRecord[] names = { new PnidRecord((short) 0, "NAME_ID") };
		NameList config = new NameList();
		config.entries = names;
		return config;
	}

	/**
	 * Alias of openKind with the same results and exceptions.
	 */
	public TypedIndexSet openKindNamed(String kind) {
		return openKind(kind);
	}

	/**
	 * Builds a kind table in mode 5 around a set and layout the caller already holds, and the kind
	 * record is not read.
	 */
	public IndexController createTable(Registry r, NameRecord kind, IndexDataHolder e_iset, NameList config) {
		PageAccessor inc_id = context.tableStore.getCommonBucket();
		return new IndexController(context, r, inc_id, e_iset, config, (byte) 5);
	}

	/**
	 * Matches the type-2 path of openFromRecord but passes the caller's Registry into the
	 * controller.
	 */
	public IndexController openTableByRecord(Registry r, KeyRecord rec) {
		long index_set_id = rec.indexId;

		if (index_set_id == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexDataHolder e_iset = store.loadIndexSet(index_set_id);
		NameList config = nameIndexConfig();
		IndexController index = new IndexController(context, r, idSource, e_iset, config, (byte) 6);
		index.indexSet.context.changed = true;
		return index;
	}

	/**
	 * Key counterpart of createTable that uses mode 6, and the key record is not read.
	 */
	public IndexController createTableForKey(Registry r, KeyRecord key, IndexDataHolder e_iset, NameList config) {
		PageAccessor inc_id = context.tableStore.getCommonBucket();
		return new IndexController(context, r, inc_id, e_iset, config, (byte) 6);
	}

	/**
	 * Throws EC_NO_SUCH_KIND when the name is not in the root table, and a RuntimeException when
	 * the kind's index-set id is -1.
	 */
	public TypedIndexSet openKind(String kind) {
		NameRecord e_kind = kinds.findRecordByName(kind);

		if (e_kind == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KIND);
		}

		if (e_kind != null) {
			long index_set_id = e_kind.indexId;

			if (index_set_id == -1) {
				throw new RuntimeException("open table, index_set_id == -1");
			}

			IndexDataHolder e_iset = store.loadIndexSet(index_set_id);
			// Loads the layout by name here, while openFromRecord loads it by kind id.
			NameList config = kinds.loadTreeByName(kind);
			IndexContext indexContext = new IndexContext(context, idSource, e_iset, config);
			TypedIndexSet index = new TypedIndexSet(indexContext, (byte) 5);
			indexContext.changed = false;
			return index;
		} else {
			return null;
		}
	}

	/**
	 * Throws EC_NO_SUCH_KEY for an unknown key. The opened set uses the single NAME_ID column in
	 * mode 6.
	 */
	public TypedIndexSet openKey(String key) {
		KeyRecord e_key = keys.getEntry(key);

		if (e_key == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KEY);
		}

		if (e_key != null) {
			long index_set_id = e_key.indexId;

			if (index_set_id == -1) {
				throw new RuntimeException("open table, index_set_id == -1");
			}

			IndexDataHolder e_iset = store.loadIndexSet(index_set_id);
			NameList config = nameIndexConfig();
			IndexContext indexContext = new IndexContext(context, idSource, e_iset, config);
			TypedIndexSet index = new TypedIndexSet(indexContext, (byte) 6);
			indexContext.changed = true;
			return index;
		} else {
			return null;
		}
	}

	/**
	 * Opens the per-kind index under a key by following a link entity stored with the key's keyId
	 * as parent, the kind's tableId as key, and link type 3.
	 */
	public TypedIndexSet openKeyOfKind(String key, String kind) {
		long tbl_id = -1;
		long ref_id = -1;

		KeyRecord e_key = keys.getEntry(key);
		NameRecord e_kind = kinds.findRecordByName(kind);

		// The key is checked first, so when both the key and the kind are missing the caller sees
		// EC_NO_SUCH_KEY.
		if (e_key == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KEY);
		}

		if (e_kind == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KIND);
		}

		if (e_key.keyId == -1) {
			throw new DatastoreException("e_key.tbl_id == -1");
		}

		if (e_kind.tableId == -1) {
			throw new DatastoreException("e_kind.tbl_id == -1");
		}

		tbl_id = e_key.keyId;
		ref_id = e_kind.tableId;

		Entity v_link = store.findByKey(tbl_id, ref_id, (byte) 3);

		// A missing link is reported as EC_NO_SUCH_KIND, the same code as an unknown kind.
		if (v_link == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KIND);
		}

		IndexSetRecord rec = IndexSetRecord.fromEntity(v_link);
		long index_set_id = rec.indexSetId;

		if (rec.indexSetId == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexDataHolder e_iset = store.loadIndexSet(index_set_id);
		// Uses the kind's layout with mode 6 and changed set to false, unlike openKey.
		NameList config = kinds.loadTreeByName(kind);
		IndexContext indexContext = new IndexContext(context, idSource, e_iset, config);
		TypedIndexSet index = new TypedIndexSet(indexContext, (byte) 6);
		indexContext.changed = false;
		return index;
	}
}
