/*
 * Keeps the catalog of named indexes and a cache of the ones already opened. create validates an
 * IdxConfig and refuses names that are already open or already in the id/name table. It then packs
 * the config into a NodeRecord and saves it under a fresh id. loadIndex returns the cached
 * KeyValue, or opens the index through IndexOpener and caches the result. drop removes both the
 * cache entry and the catalog row. getOrCreate chains create and loadIndex, so an existing index
 * is simply loaded.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.IdNameTable;
import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.index.records.NodeRecord;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvException;
import com.evnovo.kvs.kv.NodeDimCalc;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;

import java.util.HashMap;
import java.util.Map;

public class IndexManager {
	/**
	 * Maps index name to opened KeyValue. Entries are added only by loadIndex and removed only by
	 * drop.
	 */
	private Map<String, KeyValue> openIndexes;
	private Datastore2 store;
	private IndexOpener opener;
	private IdNameTable idNameTable;

	public IndexManager(Datastore2 ds) {
		this.openIndexes = new HashMap<String, KeyValue>();
		this.store = ds;
		this.idNameTable = ds.keyStore;
		this.opener = new IndexOpener(ds);
	}

	public KeyValue getOrCreate(IdxConfig config) throws KvException {
		this.create(config);
		return loadIndex(config.index_name);
	}

	/**
	 * Accepts factor 3 to 256, key_len 1 to 256, value_len 0 to 1200, key_type 3, 4, 7 or 8,
	 * value_type 1 to 8, and bucket_id 1 to Integer.MAX_VALUE. Both node sizes computed by
	 * NodeDimCalc must also be at most 4096. Any violation throws KvException with a message
	 * naming the limit.
	 */
	private void validate(IdxConfig config) throws KvException {
		if (config.factor < 3) {
			throw new KvException("min factor is: 3");
		}

		if (config.factor > 256) {
			throw new KvException("max factor is: 256");
		}

		if (config.key_len < 1) {
			throw new KvException("set IdxConfig set_key_len()");
		}
		if (config.key_len > 256) {
			throw new KvException("max key_len is: 256");
		}

		if (config.value_len < 0) {
			throw new KvException("set IdxConfig set_value_len()");
		}
		if (config.value_len > 1200) {
			throw new KvException("max value_len is: 1200");
		}

		if (config.key_type != 3
				&& config.key_type != 4
				&& config.key_type != 7
				&& config.key_type != 8) {
			throw new KvException("invalid key type");
		}

		if (config.value_type < 1
				|| config.value_type > 8) {
			throw new KvException("invalid value type");
		}
		// The node sizes are derived from several fields together, so they are checked separately
		// from the per-field limits above.
		int is_size = NodeDimCalc.get_inode_size(config.factor,
				config.key_len, 8);
		int ls_size = NodeDimCalc.get_leaf_size(config.factor,
				config.key_len, config.value_len);

		if (is_size > 4096) {
			throw new KvException("max node size is 4096");
		}

		if (ls_size > 4096) {
			throw new KvException("max node size is 4096");
		}

		if (config.bucket_id < 1) {
			throw new KvException("bucket_id < 1");
		}
		if (config.bucket_id > Integer.MAX_VALUE) {
			throw new KvException("bucket_id < 1");
		}

	}

	/**
	 * Returns whether a catalog row existed before the call. The cache entry and the catalog row
	 * are removed whether or not one existed.
	 */
	public boolean drop(IdxConfig config) {

		boolean existed = idNameTable.getByName(config.index_name) != null;
		openIndexes.remove(config.index_name);
		idNameTable.removeByName(config.index_name);
		return existed;
	}

	/**
	 * Returns false without writing when the name is already open or catalogued, and true after
	 * saving a new row. A KvException from validate is itself caught by the last clause and
	 * rethrown wrapped in a new KvException.
	 */
	public boolean create(IdxConfig config) throws KvException {

		try {

			this.validate(config);

			KeyValue kv = openIndexes.get(config.index_name);
			if (kv != null) {
				return false;
			}

			if (idNameTable.getByName(config.index_name) != null) {
				return false;
			}

			// bucket_id goes into the flags slot, and the five sizing fields are packed into one
			// long by NodeRecord.encode. The row is written with a root reference of -1.
			long flags = config.bucket_id;
			long keys = NodeRecord.encode(config.factor, config.key_type,
					config.value_type, config.key_len, config.value_len);
			long rootRef = -1L;

			this.writeCatalogEntry(store.idSequence.nextId(),
					config.index_name, flags, keys, rootRef);
			return true;
		} catch (DatastoreException dx) {
			throw new KvException(dx);
		} catch (Exception e) {
			throw new KvException(e);
		}
	}

	private void writeCatalogEntry(long id, String indexName, long flags,
			long columns, long rootRef) {
		NodeRecord entry = new NodeRecord(id, indexName, flags, columns,
				rootRef);
		Entity entity = entry.toEntity();
		idNameTable.save(entity);
	}

	/**
	 * Returns null when the name is not catalogued. Otherwise every later call returns the same
	 * KeyValue instance until drop removes it.
	 */
	public KeyValue loadIndex(String indexName) {
		KeyValue iv = openIndexes.get(indexName);
		if (iv != null) {
			return iv;
		}

		IndexHandle handle = opener.open(indexName);
		if (handle == null) {
			return null;
		}
		IndexSettings config = handle.context.config;
		iv = new KeyValue(config, handle);
		openIndexes.put(indexName, iv);
		return iv;
	}

}
