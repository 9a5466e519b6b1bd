/*
 * Opens index handles over stored index sets. Each public method takes a metadata row (an entity
 * meta record, a kind by name, a key by prefix, or a key and kind pair) and checks that it points
 * at an index set. It then loads that set's table data through the index directory and wraps it
 * with a column header in an EntityIndexer or an IndexSet. Kind-based handles take the header
 * stored in the name index, while key-based ones get a fresh one-column NAME_ID header. The mode
 * byte is 5 for meta type 1, kind lookups and openKindTable, and 6 for the rest.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameIndex;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.meta.ColumnDef;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.index.meta.KeyRow;
import com.evnovo.kvs.index.meta.KindRow;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.txn.Transaction;

public class TsController {

	private Datastore2 datastore;
	private BucketController buckets;
	private IndexDirectory directory;
	private NameIndex nameIndex;
	private KeyTable keyTable;

	/**
	 * datastore.tableManager must already be set, since its bucket controller is fetched here; the
	 * other three collaborators are copied from datastore fields now, so later reassignment there
	 * is not seen.
	 */
	public TsController(Datastore2 datastore) {

		this.datastore = datastore;
		this.buckets = datastore.tableManager.getBucketController();
		this.directory = datastore.keyQuery;
		this.nameIndex = datastore.rootTableDumper;
		this.keyTable = datastore.statsReport;
	}

	/**
	 * Builds an indexer with no transaction from a stored meta record. Types 1 and 3 use the
	 * kind's stored header, type 2 uses the NAME_ID header with keysOnly set, and any other type
	 * returns null. An index set id of -1 means none was allocated and is rejected before any
	 * load.
	 */
	public EntityIndexer openMetaTable(EntityMeta e_meta) {

		long index_set_id = e_meta.indexSetId;
		if ( index_set_id == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexTableData omd = directory.loadIndexSet(index_set_id);

		EntityIndexer ts = null;

		if (e_meta.type == 1) {
			NamedColumnHeader ch = nameIndex.findById(e_meta.kindTblId);
			ts = new EntityIndexer(datastore, null, buckets, omd, ch, (byte) 5);
			ts.controller.propertyMap.keysOnly = false;
		}

		if (e_meta.type == 3) {
			NamedColumnHeader ch = nameIndex.findById(e_meta.kindTblId);
			ts = new EntityIndexer(datastore, null, buckets, omd, ch, (byte) 6);
			ts.controller.propertyMap.keysOnly = false;
		}

		if (e_meta.type == 2) {
			NamedColumnHeader ch = defaultNameHeader();
			ts = new EntityIndexer(datastore, null, buckets, omd, ch, (byte) 6);
			ts.controller.propertyMap.keysOnly = true;
		}

		return ts;
	}

	// Header with the single NAME_ID column used by key tables
	private static NamedColumnHeader defaultNameHeader() {
		// A new array and header are made on each call, so callers may change the result without
		// affecting other handles.
		ColumnDef[] cols = new ColumnDef[1];
		cols[0] = new ColumnDef((short) 0, "NAME_ID");
		NamedColumnHeader ch = new NamedColumnHeader();
		ch.columns = cols;
		return ch;
	}

	public IndexSet openKind(String statement) {
		return openKindSet(statement);
	}

	/**
	 * Throws EC_NO_SUCH_KIND when the name index has no kind for stmt; the header is looked up by
	 * the same name.
	 */
	public IndexSet openKindSet(String stmt) {

		KindRow kind = nameIndex.findKind(stmt);
		if (kind == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KIND);
		}

		if (kind == null) {
			return null;
		}

		long index_set_id = kind.indexSetId;
		if ( index_set_id == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexTableData omd = directory.loadIndexSet(index_set_id);
		NamedColumnHeader ch = nameIndex.findHeader(stmt);

		IndexContext context = new IndexContext(datastore, buckets, omd, ch);
		IndexSet ts = new IndexSet(context, (byte) 5);
		// Assigned after the IndexSet is constructed, so the constructor still sees the context's
		// earlier value; openKeyIndex sets true instead.
		context.ready = false;
		return ts;
	}

	/**
	 * Opens a key row's own index set with the NAME_ID header and mode 6, throwing EC_NO_SUCH_KEY
	 * when the prefix is unknown; unlike the kind variants its context ends up ready.
	 */
	public IndexSet openKeyIndex(String key_prefix) {
		KeyRow key = keyTable.loadKeyInfo(key_prefix);
		if (key == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KEY);
		}

		if (key == null)
			return null;

		long index_set_id = key.indexSetId;
		if ( index_set_id == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexTableData omd = directory.loadIndexSet(index_set_id);
		NamedColumnHeader ch = defaultNameHeader();

		IndexContext context = new IndexContext(datastore, buckets, omd, ch);
		IndexSet ts = new IndexSet(context, (byte) 6);
		context.ready = true;
		return ts;
	}

	/**
	 * Both rows are loaded before either is checked, so a missing key is reported ahead of a
	 * missing kind. Their table ids then locate the type-3 meta entity linking the pair; its index
	 * set supplies the data and the kind name supplies the header.
	 */
	public IndexSet openKeyOfKind(String key_stmt, String kind_stmt) {

		KeyRow key = keyTable.loadKeyInfo(key_stmt);
		KindRow kind = nameIndex.findKind(kind_stmt);
		
		if (key == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KEY);
		}
		
		if (kind == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KIND);			
		}

		if (key.tblId == -1) {
			throw new DatastoreException("e_key.tbl_id == -1");
		}

		if (kind.tblId == -1) {
			throw new DatastoreException("e_kind.tbl_id == -1");
		}
		
		// A missing link entity is reported with EC_NO_SUCH_KIND, the same code as an unknown
		// kind.
		Entity e_meta = directory.findEntityByKeyAndKind(key.tblId, kind.tblId, (byte) 3);
		if (e_meta == null) {
			throw new DatastoreException(ErrorCode.EC_NO_SUCH_KIND);			
		}
	
		EntityMeta meta = EntityMeta.fromEntity(e_meta);
		long index_set_id = meta.indexSetId;
		if ( meta.indexSetId == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexTableData omd = directory.loadIndexSet(index_set_id);
		NamedColumnHeader ch = nameIndex.findHeader(kind_stmt);

		IndexContext context = new IndexContext(datastore, buckets, omd, ch);
		IndexSet ts = new IndexSet(context, (byte) 6);
		context.ready = false;
		return ts;
	}

	/**
	 * Uses the caller's table data and header as given and reads nothing from kind; the bucket
	 * controller is fetched again rather than taken from the cached field.
	 */
	public EntityIndexer openKindTable(Transaction txn, KindRow kind, IndexTableData omd, NamedColumnHeader ch) {
		BucketController buckets = datastore.tableManager.getBucketController();
		return new EntityIndexer(datastore, txn, buckets, omd, ch, (byte) 5);
	}

	/**
	 * Loads the key row's own index set and builds a keys-only indexer bound to txn with the
	 * NAME_ID header; an index set id of -1 is rejected.
	 */
	public EntityIndexer openKeyTable(Transaction txn, KeyRow e_key) {

		long index_set_id = e_key.indexSetId;
		if (index_set_id == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		IndexTableData omd = directory.loadIndexSet(index_set_id);
		NamedColumnHeader ch = defaultNameHeader();
		EntityIndexer ts = new EntityIndexer(datastore, txn, buckets, omd, ch, (byte) 6);
		ts.controller.propertyMap.keysOnly = true;
		return ts;
	}

	/**
	 * Builds the indexer from caller-supplied table data and header without reading e_key;
	 * PathIndex uses this for its key-and-kind indexer.
	 */
	public EntityIndexer openKeyTable(Transaction txn, KeyRow e_key, IndexTableData omd, NamedColumnHeader ch) {
		BucketController buckets = datastore.tableManager.getBucketController();
		return new EntityIndexer(datastore, txn, buckets, omd, ch, (byte) 6);
	}
}
