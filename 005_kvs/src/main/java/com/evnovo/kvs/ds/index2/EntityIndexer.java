/*
 * Keeps a kind's index entries in step with an entity being written, as one link in a chain where
 * each call is handled here and then passed to the parent. open and reopen load the kind's row
 * from the kind table; reopen also builds an unsaved row from the registry entry when none exists.
 * create resolves the kind's index set and writes the new id back to the kind row when it changes.
 * initIndexes opens the writer over that view; save then upserts entities and applyKeys removes
 * keys. lock reloads the view from the stored INDEX_ID, so kindEntity must already be loaded.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.EntityMeta;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.index.PropDefArray;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.index.meta.NameRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;

import java.io.IOException;

public final class EntityIndexer extends TableOperation {

  /**
   * These three fields are read once when the object is built, after the superclass constructor
   * has run, so later reassignments on context are not seen here.
   */
  NameTable kindStore = context.kindTable;
  IndexSetTable indexSetTable = context.ancestorTable;
  private IndexRegistry idAllocator = context.indexTable;

  /**
   * This is the kind's row in the kind table; its INDEX_ID property holds the index-set id that
   * create and lock read.
   */
  private Entity kindEntity;
  /**
   * This is the decoded form of kindEntity and is rebuilt whenever kindEntity changes; getId reads
   * its tblId, so open or reopen must have found or built a row first.
   */
  NameRecord kindInfo;
  public PropDefArray propDefs;
  IndexSetData indexView;
  public UpsertIndex indexWriter;
  EntityMeta keyTuple;

  public EntityIndexer(IndexUpdater owner, Key key) {
    super(owner, key);
  }

  @Override
  public final long getId() { return kindInfo.tblId; }

  @Override
  public final void open() throws DataStoreException {

    // This is a lookup only: unlike reopen, a missing kind is not created, and kindEntity and
    // kindInfo stay null.
    this.kindEntity = kindStore.findEntity(key.get_kind());
    if (kindEntity != null)
      this.kindInfo = new NameRecord(kindEntity);
    
    // This link is opened before its parent, and the same order holds for every chained call
    // below.
    if (parent != null)
      parent.open();
  }
  
  
  @Override
  public final void reopen() throws DataStoreException 
  {
    try {
      String kind = key.get_kind();
      
      this.kindEntity = kindStore.findEntity(kind);
      if (kindEntity == null)
      {
        // When there is no row yet, the kind's registry entry is fetched or created and an
        // in-memory entity is built from it; the kind table only receives it later, when create
        // finds the index id changed.
        IndexRegistry.IndexEntry props = idAllocator.getOrCreate(kind);
        kindEntity = new Entity(props.name);
        kindEntity.set_property("NAME_ID", props.name);
        kindEntity.set_property("TBL_ID", props.id);
        // -1 marks a kind with no index set; create fails if resolution leaves the id at -1.
        kindEntity.set_property("INDEX_ID", new Long(-1)); // NO_INDEX_SETS
     
      }
      
      this.kindInfo = new NameRecord(kindEntity);
 
      if (parent != null)
        parent.reopen();
   
    } catch (IOException e) {
      // IO failures surface as DataStoreException with the original message and cause.
      throw new DataStoreException(e.getMessage(), e.getCause());
    }
    
  }

  @Override
  public final void create(Entity data) throws DataStoreException 
  {
    try {
      String kind = key.get_kind();
      IndexRegistry.IndexEntry def = idAllocator.getOrCreate(kind);
      // There is one PropertyDef per descriptor property, and each takes its position i as its
      // index, so the ids rise 0, 1, 2 and PropDefArray's binary search can find them.
      PropertyDef [] indexes = new PropertyDef[def.descriptor.properties.length];
      for (int i = 0; i < indexes.length; i++)
      {
        // map the descriptor's property type to the tree kind
        int kindId = -1;
        // sortOrder 2 maps to kind 3 and sortOrder 1 maps to kind 2; any other value keeps -1. For
        // example, property 0 with sortOrder 1 becomes PropertyDef(0, names, -1, 2).
        if (def.descriptor.properties[i].sortOrder == 2)
          kindId = 3;
        if (def.descriptor.properties[i].sortOrder == 1)
          kindId = 2;
        indexes[i] = new PropertyDef(i, def.descriptor.properties[i].names, -1L, (byte) kindId);
      }
      
      this.propDefs = new PropDefArray(indexes);
      IndexSetLoader indexLoader = new IndexSetLoader(indexSetTable, data, propDefs, 
          def.descriptor.auto);
      
      // This needs kindEntity from open or reopen; INDEX_ID must hold a Long, which reopen
      // guarantees for rows it builds.
      long kind_index_id = ((Long) kindEntity.get_property_value("INDEX_ID")).longValue();
      long table_id = kindInfo.tblId;
       
      indexView = indexLoader.resolveIndexSet(kind_index_id, table_id);
      // The resolved view's length is taken as the index-set id. With a stored id of -1 and a
      // length of 5, INDEX_ID becomes 5, the kind row is written and kindInfo is rebuilt; if both
      // values are -1, a RuntimeException is thrown.
      boolean index_updated = kind_index_id != indexView.length ? true : false;
      long index_id = indexView.length;
      if (index_updated)
      {
        this.kindEntity.set_property("INDEX_ID", index_id);
        kindStore.putEntity(kindEntity);          
        this.kindInfo = new NameRecord(kindEntity);
      }
      else if (kind_index_id == -1)
        throw new RuntimeException("(index_set_id == -1)");
          
    // The parent is created only after this kind's row has been saved.
    if (parent != null)
      parent.create(data);
    
    } catch (IOException e)
    {
      throw new DataStoreException(e.getMessage(), e.getCause());
    }
    
  }

  @Override
  public final void initIndexes() throws DataStoreException {
    // This needs kindInfo from open or reopen and indexView from create or lock; the writer works
    // on the owning updater's external store.
    this.indexWriter = context.pageTable.openKindCursor(owner.externalStore, kindInfo, indexView);
    if (parent != null)
      parent.initIndexes();
  }

  @Override
  public final void save(Entity data) throws DataStoreException {
    try {
      // The tuple returned by upsert is kept in keyTuple and fed straight back to updateKeys, in
      // this order: auto, index, property-index, then property keys.
      this.keyTuple = indexWriter.upsert(data);
      this.indexWriter.updateKeys(keyTuple.autoIndex, keyTuple.indexes, keyTuple.propertyIndexes, keyTuple.properties);
      
      if (parent == null)
        return;
      parent.save(data);      
    } catch (IOException e)
    {
      throw new DataStoreException(e.getMessage(), e.getCause());
    }
    
  }

  @Override
  public final void lock() throws DataStoreException {
    
    // This reloads the view from the stored INDEX_ID and replaces any view that create built;
    // loadIndexes throws RuntimeException when the id is -1.
    long index_id = ((Long) kindEntity.get_property_value("INDEX_ID")).longValue();
    IndexSetData indexSet = context.ancestorTable.loadIndexes(index_id);
    this.indexView = indexSet;
    if (parent != null)
      parent.lock();
  }

  @Override
  public final void applyKeys(IdxKey[] keys) throws DataStoreException 
  {
    try {
      // The keys are removed from this kind's index before the same array goes to the parent.
      this.indexWriter.removeKeys(keys);
      if (parent == null)
        return;
      parent.applyKeys(keys);
    } catch (IOException e)
    {
      throw new DataStoreException(e.getMessage(), e.getCause());
    }
  }

}
