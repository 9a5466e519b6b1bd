/*
 * Index node for one ancestor key of an entity written through EntityWriter; each stage handles
 * this key and then passes the call to its parent, up to the root. On write, close finds or
 * creates the key row and applyEntity refreshes the key-and-kind index set, giving the key an
 * index set if it has none. Then initStorage opens two indexers on the writer's transaction, and
 * storeEntity pushes the writer's pending node into both. On removal, open only looks the row up
 * and removeKeys drops keys from both indexers. Fields set in one stage feed later ones, so the
 * stages must run in that order.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.PendingNode;
import com.evnovo.kvs.ds.index.EntityIndexer;
import com.evnovo.kvs.ds.index.TsController;
import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.KindManager;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.meta.KeyRow;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;

public class PathIndex extends IndexNode {

	private TsController tsController;
	private KeyTable keyTable;
	private IndexDirectory directory;
	private KindManager kindManager;

	/**
	 * Stays null after open when the key path is unknown, which makes EntityWriter's ready check
	 * fail.
	 */
	KeyRow keyRow;
	private Entity keyEntity;

	private IndexTableData indexTable;

	public EntityIndexer indexer;
	public EntityIndexer keyIndexer;

	public PathIndex(EntityWriter writer, Key key) {
		super(writer, key);

		Datastore2 datastore = writer.datastore;
		this.keyTable = datastore.statsReport;
		this.directory = datastore.keyQuery;
		this.kindManager = datastore.kindManager;
		this.tsController = datastore.tsController;
	}

	@Override
	public long getIndexSetId() {
		// Returns the key row's table id, not its index set id; loadIndexTree and
		// resolveIndexTable pass it to the directory as the key id.
		return keyRow.tblId;
	}

	@Override
	public void open() {
		loadKeyEntity();
		if (parent != null) {
			parent.open();
		}
	}

	@Override
	public void close() {
		resolveOrCreateKey();

		if (parent != null) {
			parent.close();
		}
	}

	@Override
	public void applyEntity(Entity entity) {
		resolveIndexTable();
		allocateIndexSet();

		if (parent != null) {
			parent.applyEntity(entity);
		}
	}

	@Override
	public void initStorage() {
		openIndexer();
		openKeyIndexer();

		if (parent != null) {
			parent.initStorage();
		}
	}

	/**
	 * Both indexers get the chain head's pending node, not anything built for this key.
	 */
	@Override
	public void storeEntity(Entity entity) {
		PendingNode node = writer.getPendingNode();
		indexer.updateIndexes(node);
		keyIndexer.applyChange(node);

		if (parent != null) {
			parent.storeEntity(entity);
		}
	}

	@Override
	public void loadIndexTree() {
		long parentKey = writer.node.getIndexSetId();
		long childKey = getIndexSetId();
		indexTable = directory.loadIndexSetByKey(childKey, parentKey, (byte) 3);

		if (parent != null) {
			parent.loadIndexTree();
		}
	}

	@Override
	public void removeKeys(IdxKey[] keys) {
		indexer.controller.removeKeys(keys);
		// The key indexer gets only keys[0], while the other indexer gets the whole array.
		keyIndexer.removeKey(keys[0]);

		if (parent != null) {
			parent.removeKeys(keys);
		}
	}

	/**
	 * Needs initStorage to have opened both indexers; it commits them and then the ancestors.
	 */
	@Override
	public void commitKind() {
		System.out.println("commit 111, update ancestor");
		indexer.commit();
		keyIndexer.commit();
		if (parent != null) {
			parent.commitKind();
		}
	}

	/**
	 * Only looks the key up by its full path, so keyRow stays null on a fresh node when the path
	 * is unknown.
	 */
	private void loadKeyEntity() {
		String kind = writer.node.key.get_kind();
		String key_str = key.get_path();
		keyEntity = keyTable.findByString(key_str);
		if (keyEntity != null) {
			keyRow = KeyRow.fromEntity(keyEntity);
		}
	}

	/**
	 * Creates a key row under the entity's kind when the path is unknown, so later stages find a
	 * row.
	 */
	private void resolveOrCreateKey() {
		String kind = writer.node.key.get_kind();
		String key_str = key.get_path();

		keyEntity = keyTable.findByString(key_str);
		if (keyEntity == null) {
			keyEntity = kindManager.createKey(kind, key_str);
		}

		keyRow = KeyRow.fromEntity(keyEntity);
	}

	/**
	 * Compares the writer's current kind index list with the set stored for this key and kind,
	 * passing the key id first as resolve expects.
	 */
	private void resolveIndexTable() {
		IndexTableData indexTablePrev = writer.getIndexTable();
		long parentKey = writer.node.getIndexSetId();
		long childKey = getIndexSetId();
		IndexSetRefresher resolver = new IndexSetRefresher(directory, indexTablePrev);
		indexTable = resolver.resolve(childKey, parentKey);
	}

	/**
	 * When the key row had index set -1, the new id is written to INDEX_ID and stored, and keyRow
	 * is rebuilt so openKeyIndexer loads the new set.
	 */
	private void allocateIndexSet() {
		IndexIdAllocator allocator = new IndexIdAllocator(directory);
		long keyId = keyRow.tblId;
		long indexSetId = keyRow.indexSetId;
		long newId = allocator.allocate(keyId, indexSetId);
		if (newId == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}

		boolean diff = indexSetId != newId;
		if (diff) {
			keyEntity.set_property("INDEX_ID", newId);
			keyTable.putEntity(keyEntity);
			keyRow = KeyRow.fromEntity(keyEntity);
		}
	}

	/**
	 * Uses the refreshed key-and-kind table with the kind's header, while openKeyIndexer loads the
	 * key's own set with the NAME_ID header.
	 */
	private void openIndexer() {
		NamedColumnHeader header = writer.getHeader();
		indexer = tsController.openKeyTable(writer.dataSource, keyRow, indexTable, header);
	}

	private void openKeyIndexer() {
		keyIndexer = tsController.openKeyTable(writer.dataSource, keyRow);
	}

}
