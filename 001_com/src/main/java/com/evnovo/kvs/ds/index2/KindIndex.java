/*
 * Resolves one entity kind's metadata row and maintains that kind's index set and index storage,
 * as one stage of a chain. Each overridden step does its own work and then forwards the same call
 * to next, if one is set. Callers must resolve the kind first, through open (lookup only) or close
 * (lookup or create), because kindInfo and currentEntity feed every later step. applyEntity builds
 * the column header from an entity and the kind's declared index, and writes any new index set id
 * back to the kind row. initStorage creates the indexer that storeEntity, findIndexKeys,
 * removeKeys and commitKind use.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.PendingNode;
import com.evnovo.kvs.ds.index.EntityIndexer;
import com.evnovo.kvs.ds.index.TsController;
import com.evnovo.kvs.ds.stats.Timings;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.KindManager;
import com.evnovo.kvs.index.NameIndex;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.TableIndex;
import com.evnovo.kvs.index.meta.KindRow;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KindConfigs;

public class KindIndex extends IndexBase {
    
    private TsController tsController;
    private NameIndex nameIndex;
    private IndexDirectory indexDirectory;
    private KindManager kindManager;
    /**
     * The kind row found by name. Its INDEX_ID property is the index set id that loadIndexTree
     * loads and that updateIndexSet compares and rewrites.
     */
    private Entity currentEntity;
    
    KindRow kindInfo;
    /**
     * Column header for the kind. applyEntity rebuilds it and loadIndexTree reloads it;
     * toIndexSpec resolves property names against it.
     */
    NamedColumnHeader indexSet;
    IndexTableData indexTree;

    /**
     * Null until initStorage creates it, so the store, lookup, remove and commit steps need
     * initStorage to have run first.
     */
    public EntityIndexer storage;
    PendingNode pendingNode;
    public Datastore2 datastore;

    public KindIndex(EntityWriter entityWriter, Key key) {
	super(entityWriter, key);
	this.datastore = entityWriter.datastore;
	this.nameIndex = datastore.rootTableDumper;
	this.indexDirectory = datastore.keyQuery;
	this.kindManager = datastore.kindManager;
	this.tsController = datastore.tsController;
    }

    /**
     * Reads the cached kindInfo, so it throws NullPointerException on a fresh instance until open
     * has found the kind or close has run.
     */
    @Override
    public long getIndexSetId() {
	return kindInfo.indexSetId;
    }

    @Override
    public void open() {
	// Lookup only: for an unknown kind, kindInfo keeps its previous value, which is null on a
	// fresh instance.
	resolveKind();
	if (next != null) {
	    next.open();
	}
    }

    @Override
    public void close() {
	// Unlike open, this creates the kind through kindManager when nameIndex has no row for it, so
	// kindInfo is always set afterwards.
	resolveOrCreateKind();
	if (next != null) {
	    next.close();
	}
    }

    @Override
    public void applyEntity(Entity entity) {
	String kindName = key.get_kind();
	KindManager.Entry entry = kindManager.getEntry(kindName);
	boolean auto = false;

	KindConfigs.DeclaredIndex di = null;
	// A kind with no manager entry is indexed with no declared index and with auto off.
	if (entry != null) {
	    auto = entry.auto;
	    di = entry.getDeclaredIndex();
	    // the auto flag is consumed by this call
	    entry.auto = false;
	}
	
	// buildIndexSet must run first because it replaces indexSet, and updateIndexSet and
	// toIndexSpec resolve columns against the new header.
	buildIndexSet(entity, di, auto);
	updateIndexSet(this.indexSet, di, auto);

	if (next != null) {
	    next.applyEntity(entity);
	}
    }

    @Override
    public void initStorage() {
	storage = tsController.createIndexer(IndexMode.DEFAULT, kindInfo, indexTree, indexSet);

	if (next != null) {
	    next.initStorage();
	}
    }

    @Override
    public void storeEntity(Entity entity) {
	// The Timings counters are static and shared. Prepare time and update time are summed
	// separately, and totalNanos gets only the time spent in the rest of the chain, because start
	// is reset to updateNano before next runs.
	long start = System.nanoTime();
	pendingNode = storage.prepareChange(entity, indexSet);
	
	long prepareNano = System.nanoTime();
	Timings.prepareNanos += prepareNano - start;
	start = prepareNano;
	storage.updateIndexes(pendingNode);
	
	long updateNano = System.nanoTime();
	Timings.updateNanos += updateNano - start;
	start = updateNano;
	
	if (next != null) {
	    next.storeEntity(entity);
	}
	
	long nextNano = System.nanoTime();
	Timings.totalNanos += nextNano - start;
    }
    
    @Override
    public void loadIndexTree() {
	TableIndex idxTableIndex = new TableIndex(datastore, kindInfo.indexSetId, kindInfo.tableId);
	this.indexSet = idxTableIndex.listAll();
	// INDEX_ID on the kind row selects which index set's trees to load, so currentEntity must
	// already be set by open or close.
	long indexSetId = (long) currentEntity.get_property("INDEX_ID");
	this.indexTree = indexDirectory.loadIndexSet(indexSetId);
	
	if (next != null) {
	    next.loadIndexTree();
	}
    }

    public IdxKey[] findIndexKeys(Key key) {
	@SuppressWarnings("resource")
	IndexCursor mainIdCursor =  storage.controller.openCursor();
	// Turns the entity key into the main-id index key that the indexer searches for.
	IdxKey mainIdKey = IdxKeys.fromKey(key);
	mainIdCursor.seek((AKey) mainIdKey);
	
	return storage.findIndexKeys(mainIdKey);
    }

    @Override
    public void removeKeys(IdxKey[] indexKeys) {
	storage.controller.removeKeys(indexKeys);
	
	if (next != null) {
	    next.removeKeys(indexKeys);
	}
    }

    @Override
    public void commitKind() {
	System.out.println("commit 111, update kind");
	storage.commit();
	
	if (next != null) {
	    next.commitKind();
	}
    }

    private void resolveKind() {
	String kindName = key.get_kind();
	currentEntity = nameIndex.findByName(kindName);
	if (currentEntity != null) {
	    kindInfo = KindRow.fromEntity(currentEntity);
	}
    }

    private void resolveOrCreateKind() {
	String kindName = key.get_kind();
	currentEntity = nameIndex.findByName(kindName);
	if (currentEntity == null) {
	    currentEntity = kindManager.create(kindName);
	}
	kindInfo = KindRow.fromEntity(currentEntity);
    }

    private void buildIndexSet(Entity entity, KindConfigs.DeclaredIndex di, boolean auto) {
	TableIndex idxTableIndex = new TableIndex(datastore, kindInfo.indexSetId, kindInfo.tableId);
	IndexSetBuilder indexSetBuilder = new IndexSetBuilder(idxTableIndex, entity, di, auto);
	indexSet = indexSetBuilder.build(datastore, kindInfo);
    }

    private int updateIndexSet(NamedColumnHeader idxSet, KindConfigs.DeclaredIndex di, boolean auto) {
	// Collects three ids for the updater: the set id cached in kindInfo, the next stage's set id
	// (-1 when there is no next stage), and the INDEX_ID stored on the kind row.
	long currIndexSetId = getIndexSetId();
	long nextIndexSetId = -1;
	if (next != null) {
	    nextIndexSetId = next.getIndexSetId();
	}
	long curIndSrId = (long) currentEntity.get_property("INDEX_ID");
	long originalIndexSetId = curIndSrId;
	IndexSpec indSpec = null;
	if (di != null) {
	    indSpec = toIndexSpec(di);
	}
	IndexSetUpdater indXer = new IndexSetUpdater(indexDirectory, idxSet, indSpec, auto);
	this.indexTree = indXer.update(curIndSrId, nextIndexSetId, currIndexSetId);
	// If the tree value differs from INDEX_ID, the kind now points to another index set: the new
	// id is written, the row is stored again in nameIndex, and kindInfo is rebuilt from it. If
	// nothing changed and the id is still -1, the kind never got an index set, so it throws.
	// Example: INDEX_ID 7 with value 9 writes 9, while -1 with value -1 throws.
	boolean updated = curIndSrId != indexTree.value;
	long updatedIndSrId = indexTree.value;
	if (updated) {
	    currentEntity.set_property("INDEX_ID", updatedIndSrId);
	    nameIndex.insert(currentEntity);
	    
	    kindInfo = KindRow.fromEntity(currentEntity);
	} else if (originalIndexSetId == -1) {
	    throw new RuntimeException("(index_set_id == -1)");
	}
	
	return indXer.status;
    }

    private IndexSpec toIndexSpec(KindConfigs.DeclaredIndex di) {
	IndexSpec indSpec = new IndexSpec();
	indSpec.auto = di.auto;
	KindConfigs.DeclaredIndexProperty[] diProps = di.properties;
	IndexSpec.IndexProperty[] props = new IndexSpec.IndexProperty[diProps.length];
	// Builds one IndexProperty per declared property, in the same order. Each property name is
	// resolved to a column of the indexSet that buildIndexSet produced just before.
	for (int i = 0; i < diProps.length; i++) {
	    props[i] = new IndexSpec.IndexProperty();
	    props[i].declared = diProps[i].declared;
	    props[i].column = ColumnMapper.toColumn(diProps[i].property_name, indexSet);
	    props[i].permission = diProps[i].perm();
	}
	indSpec.properties = props;
	return indSpec;
    }


}
