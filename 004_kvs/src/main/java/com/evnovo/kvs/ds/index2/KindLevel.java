/*
 * Heads the chain for the entity's own kind: it finds or creates the kind's root entity, registers
 * the entity's property names, resolves which index set the kind uses and owns the writer table
 * through which entries go. On a put, begin loads the kind record, write registers names and then
 * rebuilds the index set from the fresh name list, bindStores creates the writer, and remove
 * prepares an IndexRecord that ancestor levels read back through LevelChain.getRecord. On a
 * lookup, open and initialize load the same state without creating it, and findKeys queries the
 * writer.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.IndexRecord;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index.TableOpener;
import com.evnovo.kvs.ds.stats.PrepareStats;
import com.evnovo.kvs.index.IndexKeys;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.index.NameTreeView;
import com.evnovo.kvs.index.records.NameRecord;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KindConfigs;

public class KindLevel extends Level {
	// handles
	private NameTable indexProvider;
	private IndexSetManager kindConfigs;
	private TableOpener store;
	private IndexRegistry kindIndexes;
	
	// local objects
	private Entity kindEntity;
	/**
	 * Null until loadKind or createKind finds an entity; its tableId is the version ancestor
	 * levels use as the owner version.
	 */
	NameRecord kindState;
	NameList nameSet;
	IndexDataHolder indexSet;
	public IndexController writer;
	/**
	 * Set by remove before the call goes down the chain, so ancestors that call owner.getRecord
	 * apply this entity's change.
	 */
	IndexRecord indexRecord;
	
	public Datastore2 context;

	public KindLevel(LevelChain owner, Key key) {
		super(owner, key);
		this.context = owner.context;
		this.indexProvider = this.context.rootTable;
		this.kindConfigs = this.context.indexStore;
		this.kindIndexes = this.context.lookupTable;
		this.store = this.context.kindRegistry;
	}

	@Override
	public long getVersion() {
		return kindState.tableId;
	}
	
	@Override
	public void open() {
		loadKind();
		if (next != null)
			next.open();
	}
	
	@Override
	public void begin() {

		createKind();

		if (next != null)
			next.begin();
	}
	
	@Override
	public void write( Entity entity ) {

		
		// ---- process properties
		boolean isBuilding = false;
		String kind = key.get_kind();
		
		KindConfigs.DeclaredIndex index;
		// A handle marks a declared index for this kind; its used flag is read once and reset to
		// false, so only the first write after it is set also registers the declared names and
		// builds that index.
		IndexRegistry.IndexHandle handle = kindIndexes.getHandle( kind );
		if( handle != null ){
			isBuilding = handle.used;
			index = handle.getIndex();
			handle.used = false;
		} 
		else {
			index = null;
		}

		// Registration replaces nameSet, which rebuildIndexSet and buildIndexConfig then read to
		// turn property names into ids.
		registerProperties( entity, index, isBuilding );

		// ---- rebuild INDEX_SET (AFTER properties), save
		rebuildIndexSet( nameSet, index, isBuilding );
		if (next != null)
			next.write(entity);
	}
	
	@Override
	public void bindStores() {
		writer = store.createTable( owner.tracker, kindState, indexSet, nameSet );
		if( next != null ) next.bindStores();
	}
	
	@Override
	public void remove(Entity entity) {
		
		// Three spans are added to the shared PrepareStats counters: preparing the record,
		// applying it to the kind table, and the time spent in all ancestor levels.
		long time1 = System.nanoTime();
		indexRecord = writer.prepareChange(entity, nameSet);
		long time2 = System.nanoTime();
		PrepareStats.eInsertTime += (time2-time1);
		
		writer.applyChange( indexRecord );
		long time3 = System.nanoTime();
		PrepareStats.kInsertTime += (time3-time2);
		
		if (next != null) {
			next.remove( entity );
		} 

		long time4 = System.nanoTime();
		PrepareStats.aInsertTime += (time4-time3);
	}
	
	@Override
	public void initialize() {
		NameTreeView nameWriter = new NameTreeView( context, kindState.tableId, kindState.pnr);
		nameSet = nameWriter.loadNames();
		// The cast unboxes INDEX_ID, so a kind entity without that property throws a
		// NullPointerException here.
		long version = (Long)kindEntity.get_property( "INDEX_ID" );
		indexSet = kindConfigs.loadIndexSet(version);
		
		if( next != null )
			next.initialize();
	}
	
	/**
	 * Turns the key into an IdxKey, puts it into the default query of the writer's index set and
	 * returns what the writer finds; bindStores must have created the writer first.
	 */
	public IdxKey[] findKeys( Key key ) {
		IndexQuery query = writer.indexSet.getDefault();
		IdxKey x = IndexKeys.fromKey( key );
		query.put( (AKey) x );
		return writer.findKeys( x );
	}

	@Override
	public void updateIndex(IdxKey[] records) {
		this.writer.indexSet.updateIndex(records);
		if( next != null ){
			next.updateIndex(records);
		}
	}

	@Override
	public void commit() {
		System.out.println("commit 111, update kind");
		writer.flush();
		if (next!=null){
			next.commit();
		}
	}
	
	// --------------------------------- rebuild stages ------------------------------------------
	private void loadKind() {
		String kind = key.get_kind();
		kindEntity = indexProvider.findEntityByName( kind );
		if( kindEntity != null )
			kindState = NameRecord.fromEntity( kindEntity );
	}
	
	private void createKind() {
		String kind = key.get_kind();
		kindEntity = indexProvider.findEntityByName( kind );
		if( kindEntity == null ) {
			kindEntity = kindIndexes.createRootEntity( kind );
		}
		kindState = NameRecord.fromEntity( kindEntity );
	}
	
	private void registerProperties(Entity entity, KindConfigs.DeclaredIndex index, boolean isBuilding) {
		NameTreeView nameWriter = new NameTreeView( context, kindState.tableId, kindState.pnr);
		nameSet = new PropertyNameRegistrar(nameWriter, entity, index, isBuilding).register(context, kindState);
		
	}
	
	private int rebuildIndexSet(NameList names, KindConfigs.DeclaredIndex index, boolean isBuilding) {
		long kindId = getVersion();
		long entityId = -1;
		// The first ancestor's key id is passed as entityId; for a key with no parent it stays -1.
		if( next!= null ){
			entityId = next.getVersion();
		}
		
		long version = (Long)kindEntity.get_property( "INDEX_ID" );
		long version_old = version;
		
		IndexSet set1 = null;
		if ( index != null ) {
			set1 = buildIndexConfig(index);
		}

		IndexSetUpdater indexSetUpdater = new IndexSetUpdater( kindConfigs, names, set1, isBuilding );
		
		indexSet = indexSetUpdater.resolve(version, entityId, kindId);

		// If the resolved id differs from the stored INDEX_ID, the kind entity is rewritten and
		// kindState rebuilt; if it is unchanged and still -1, no set was ever assigned and the
		// write fails. Example: stored 7 and resolved 9 saves 9, while stored -1 and resolved -1
		// throws.
		boolean hasChanged = (version_old != indexSet.indexSetId);
		version = indexSet.indexSetId;
		
		if( hasChanged ) {
			kindEntity.set_property( "INDEX_ID", version );
			indexProvider.insertEntity( kindEntity );
			kindState =  NameRecord.fromEntity( kindEntity );
			
		} else if( version_old == -1 ) {
			throw new RuntimeException( "(index_set_id == -1)");
		}
		return indexSetUpdater.updateCount;
	}
	
	/**
	 * Each declared property becomes one entry holding its declared tree id, its names turned into
	 * pnids through the current nameSet, and the value of perm(); auto sets hasUniqueKeys.
	 */
	private IndexSet buildIndexConfig( KindConfigs.DeclaredIndex index ) {
		IndexSet set1 = new IndexSet();
		set1.hasUniqueKeys = index.auto;
		KindConfigs.DeclaredIndexProperty[] properties = index.properties;
		IndexSet.IndexEntry[] entries = new IndexSet.IndexEntry[ properties.length ];
		for ( int p = 0 ; p < properties.length ; p++ ) {
			entries[ p ] = new IndexSet.IndexEntry();
			entries[ p ].treeId = properties[ p ].declared;  
			entries[ p ].pnids = PropertyIds.namesToPnidArray( properties[ p ].property_name, nameSet );  
			entries[ p ].perm = properties[ p ].perm();
		}
		set1.entries = entries;
		return set1;
	}

}
