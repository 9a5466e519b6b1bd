/*
 * Writes and removes one entity while keeping its index nodes up to date. Each call builds a chain
 * headed by a KindIndex for the entity's key, with a PathIndex for each ancestor key. Every stage
 * is then driven through the head, which forwards it to the parents. All work runs under
 * Datastore2.readLock, and the time each write stage takes is added to WriteTimings. The node
 * field is replaced on every call, so the getters read the chain built last.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.PendingNode;
import com.evnovo.kvs.ds.stats.WriteTimings;
import com.evnovo.kvs.index.IndexList;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;
import com.evnovo.kvs.txn.Transaction;

public class EntityWriter {
			
	public IndexNode node;
	private KindIndex kindIndex;	
	
	Datastore2 datastore;
	/**
	 * When true, index changes are still made but the node is not reported to datastore.monitor.
	 */
	boolean readOnly = false;
	/**
	 * Transaction handed to the indexers that PathIndex opens; null with the one-argument
	 * constructor.
	 */
	Transaction dataSource;
	public static Key ROOT_KEY = KeyFactory.create_key("z");

	public EntityWriter(Datastore2 datastore) {
		this.datastore = datastore;
	}
	public EntityWriter(Datastore2 datastore, boolean readOnly, Transaction dataSource) {
		this.datastore = datastore;
		this.readOnly  = readOnly;
		this.dataSource  = dataSource;
	}
	/**
	 * Stage order matters: in PathIndex, close finds or creates the key rows that applyEntity
	 * needs, and initStorage opens the indexers that storeEntity writes to.
	 */
	public void writeEntity(Entity entity) {
		Key key = entity.get_key();
		synchronized (Datastore2.readLock) {
			buildNodes(key);
			long start = System.nanoTime();
			node.close();
			long stage1 = System.nanoTime();
			// The counters are static, so timings accumulate across all writers.
			WriteTimings.closeNanos += (stage1 - start);
			
			node.applyEntity(entity);
			long stage2 = System.nanoTime();
			WriteTimings.applyNanos += (stage2 - stage1);
		
			node.initStorage();
			long stage3 = System.nanoTime();
			WriteTimings.initNanos += (stage3 - stage2);
			
			node.storeEntity(entity);
			long stage4 = System.nanoTime();
			WriteTimings.storeNanos += (stage4 - stage3);
			
			if (!readOnly) {
				datastore.monitor.recordNode(node);
			}
			long stage5 = System.nanoTime();
			WriteTimings.recordNanos += (stage5 - stage4);
		}
	}
	/**
	 * Unlike a write, nothing is created here: if the kind or any ancestor key row is not found,
	 * it returns without change.
	 */
	public void removeEntity(Key key) {
		synchronized (Datastore2.readLock) {
			buildNodes(key);
			kindIndex = (KindIndex) node;

			node.open();
			if (!isReady()) {
				return;
			}
			node.loadIndexTree();
			node.initStorage();
			IdxKey[] keys = kindIndex.findIndexKeys(key);
			// Null means no index keys exist for this entity, so there is nothing to remove.
			if (keys == null) { return; }
			node.removeKeys(keys);
			if (!readOnly) {
				datastore.monitor.recordNode(node);
			}
		}
	}
	/**
	 * True only when open() found the kind info and a key row for every ancestor.
	 */
	private boolean isReady() {
		KindIndex kind = (KindIndex) node;
		if (kind.kindInfo == null) return false;
		PathIndex path = (PathIndex) kind.parent;
		while (path != null) {
			if (path.keyRow == null) return false;
			path = (PathIndex) path.parent;
		}
		return true;
	}	
	/**
	 * For a key path A/B/C, with C the entity's own key, this gives KindIndex(C) then PathIndex(B)
	 * then PathIndex(A), whose parent is null.
	 */
	private void buildNodes(Key key) {

		node = new KindIndex(this, key);
		IndexNode current = node;
		Key parent = key.get_parent();
		while (parent != null) {
			current.parent = new PathIndex(this, parent);
			parent = parent.get_parent();
			current = current.parent;
		}
	}	
	@SuppressWarnings("unused")
	private IndexList declaredIndexes() {
		if (true) {
			throw new Error(
					"Unresolved compilation problem: \n"
							+ "\tdeclared_indexes cannot be resolved or is not a field\n");
		}

		return null;
	}
	/**
	 * These getters cast the head to KindIndex, which buildNodes always makes it, so they need a
	 * chain from an earlier writeEntity or removeEntity.
	 */
	public IndexTableData getIndexTable() {
		return ((KindIndex)node).indexTree;
	}
	public NamedColumnHeader getHeader() {
		return ((KindIndex)node).indexSet;
	}
	
	public long getIndexSetId() {
		return node.getIndexSetId();
	}
	public PendingNode getPendingNode() {
		return ((KindIndex)node).pendingNode;
	}
}
