/*
 * Creates and opens named key-value indexes on a Datastore. createIndex validates an IdxConfig,
 * rejects names that are already open or stored, and writes a new index record as an Entity into
 * the index table, without opening it. getIndex returns a cached KeyValue, or opens the index
 * through IndexOpener and caches it by name, so repeated calls share one instance.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.index.IndexTable;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index.meta.IndexRecord;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.NodeDimCalc;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;

import java.util.HashMap;
import java.util.Map;

public final class IndexManager {

	private Datastore datastore;
	private IndexTable indexStore;
	private IndexOpener indexOpener;
	/**
	 * Cache of opened indexes by name; nothing here removes entries.
	 */
	private Map<String, KeyValue> indexes = new HashMap<String, KeyValue>();

	public IndexManager(Datastore datastore) {
		this.datastore = datastore;
		this.indexStore = datastore.ds_controller.indexContext;
		this.indexOpener = new IndexOpener(datastore.ds_controller);
	}

	public final boolean createIndex(IdxConfig config) throws KvException {

		try {
			IdxConfig cfg = config;

			// Accepted values are: factor 3..256, key_len 1..256, value_len 0..1200, key_type one
			// of 3, 4, 7, 8, and value_type 1..8.
			if (config.factor < 3) {
				throw new KvException("min factor is: 3");
			}
			if (cfg.factor > 256) {
				throw new KvException("max factor is: 256");
			}
			if (cfg.key_len <= 0) {
				throw new KvException("set IdxConfig set_key_len()");
			}
			if (cfg.key_len > 256) {
				throw new KvException("max key_len is: 256");
			}
			if (cfg.value_len < 0) {
				throw new KvException("set IdxConfig set_value_len()");
			}
			if (cfg.value_len > 1200) {
				throw new KvException("max value_len is: 1200");
			}

			if (cfg.key_type != 3 && //
					cfg.key_type != 4 && //
					cfg.key_type != 7 && //
					cfg.key_type != 8) {
				throw new KvException("invalid key type");
			}

			if (cfg.value_type <= 0 || cfg.value_type > 8) {
				throw new KvException("invalid value type");
			}

			// Inner nodes are sized with an 8-byte value slot and leaves with value_len; a result
			// above 4096 bytes for either is rejected.
			int inner_size = NodeDimCalc.get_inode_size(cfg.factor, cfg.key_len, 8);
			int leaf_size = NodeDimCalc.get_leaf_size(cfg.factor, cfg.key_len, cfg.value_len);

			if (inner_size > 4096) {
				throw new KvException("max node size is 4096");
			}
			if (leaf_size > 4096) {
				throw new KvException("max node size is 4096");
			}
			if (cfg.bucket_id < 1) {
				throw new KvException("bucket_id < 1");
			}
			if (cfg.bucket_id > Integer.MAX_VALUE) {
				throw new KvException("bucket_id < 1");
			}

			// уже открыт в памяти
			KeyValue mm_idx = indexes.get(config.index_name);
			// A duplicate name returns false instead of throwing, whether the index is already
			// open or only stored.
			if (mm_idx != null) {
				return false;
			}

			// уже сохранён в хранилище
			Object ex_idx = indexStore.findByName(config.index_name);
			if (ex_idx != null) {
				return false;
			}

			// заполняем запись об индексе
			long packedValue = IndexRecord.pack(config.factor,
					config.key_type,
					config.value_type,
					config.key_len,
					config.value_len);

			// The record id is taken from the datastore's counter and also becomes the Entity id.
			long newId = this.datastore.ds_controller.counter.next();
			IndexRecord r = new IndexRecord(newId, config.index_name, config.bucket_id, packedValue);

			Entity e = new Entity(r.id);
			r.entity = e;

			// The record's fields are stored as Entity properties under these short names.
			e.set_property("IID", r.id);
			e.set_property("NID", r.name);
			e.set_property("R1", r.reserved1);
			e.set_property("R2", r.extra);
			e.set_property("FL", r.flags);
			e.set_property("RP", r.rootPtr);

			this.indexStore.putEntity(r.entity);
			return true;
		} catch (Exception ex) {
			// Every failure, including the validation KvExceptions above, is rewrapped keeping
			// only the message and the original's cause.
			throw new KvException(ex.getMessage(), ex.getCause());
		}

	}

	public final KeyValue getIndex(String idx_name)
			throws KvException {

		KeyValue kv;

		if ((kv = this.indexes.get(idx_name)) != null) {
			return kv;
		}

		IndexCursor cursor = this.indexOpener.openIndex(idx_name);
		// openIndex returns null when no stored record has that name.
		if (cursor == null) {
			throw new KvException("index not found: " + idx_name);
		}

		PropertyDef layout = cursor.layout;

		// The KeyValue receives the index layout, the opened cursor and the datastore's rvLog.
		kv = new KeyValue(layout, cursor, datastore.ds_controller.rvLog);

		this.indexes.put(idx_name, kv);

		return kv;
	}
}
