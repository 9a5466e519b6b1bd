/*
 * Rebuilds index columns for every index set when the class is constructed. check_index_table
 * scans the default index of the index-set table and opens each set's IndexController. Each column
 * in state 2 is filled from the set's default index, one key per entity pointer, with a flush
 * after each column. The set's record is then read again and each such column's stored STATE is
 * set to 3. The build field counts rebuilt columns across the whole run.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class Index_build {

  Datastore2 ds_controller;
  private ArrayList<Long> ids = new ArrayList();

  int build = 0;

  /**
   * All the work runs inside the constructor, so creating the object performs the rebuild.
   */
  public Index_build(Datastore2 ds_controller1) {
    this.ds_controller = ds_controller1;



    build= 0;
    System.out.println("------------ Building Indexes --------");

    check_index_table();

    System.out.println("indexes build: "+build);

    System.out.println("Done.");

  }

  public void check_index_table(){

    SimpleIndexController controller = ds_controller.indexStore.store;
    IndexQuery ksc1 = controller.indexSet.getDefault();
    KeyCursor kscs = ksc1.scanAllKeys();
    IdxKey k = null;
    while((kscs.hasNext())){

      k = (IdxKey)kscs.next();
      Entity o_index = controller.findEntity(k, ksc1);
      System.out.println("-------------------------------------");

      // An index-set entity without a name id aborts the whole run before its controller is
      // opened.
      if(o_index.get_key().get_name_id() == null){
        throw new RuntimeException("(o_name_id_1 == null)");
      }

      IndexSetRecord indexSet = IndexSetRecord.fromEntity(o_index);

      IndexController  ct = null;

      // Types 1, 2 and 3 open the controller the same way and differ only in the message; any
      // other type leaves ct null, and ct.getCounter below then throws NullPointerException.
      if(indexSet.indexType == 1){
        System.out.println("building IndexTable.INDEX_TYPE_KIND: "+o_index.get_key().get_name_id());
        ct = ds_controller.kindRegistry.openFromRecord(indexSet);
      }
      if(indexSet.indexType == 2){
        System.out.println("building IndexTable.INDEX_TYPE_KEY");
        ct = ds_controller.kindRegistry.openFromRecord(indexSet);
      }
      if(indexSet.indexType == 3){
        System.out.println("building IndexTable.INDEX_TYPE_ANCESTOR");
        ct = ds_controller.kindRegistry.openFromRecord(indexSet);
      }

      if(ids.contains(controller.getPtr())){
        throw new RuntimeException("ids.contains(ts_controller.get_table_id())");
      }
      ids.add(ct.getCounter());
      build(ct);
      // The entity is looked up again after build, so update_index_state reads the record as
      // stored after the flushes.
      Entity index_state = controller.indexSet.findEntity(k, ksc1);
      update_index_state(index_state);
    }
  }
  
  /**
   * Columns whose pnids is exactly [0] are skipped. Every other column in state 2 has its tree
   * entity loaded by treeId and saved with STATE set to 3.
   */
  private void update_index_state(Entity index_state){

    IndexSetRecord index = IndexSetRecord.fromEntity(index_state);
    IndexTree tree = new IndexTree(ds_controller, index.indexSetId, index.ref3, index.ref4);
    IndexColumn[] columns = ds_controller.indexStore.loadIndexSet(index.indexSetId).columns.indexes;
    for(int i=0;i<columns.length;i++){
      if((columns[i].pnids.length == 1) && (columns[i].pnids[0] == 0)){
        continue;
      }
      if(columns[i].state == 2){
        Entity e1 = tree.getById(columns[i].treeId);
        e1.set_property("STATE", (byte)3);
        tree.save(e1);
      }
    }
  }
  
  
  

  /**
   * Each state-2 column is filled, and ct is flushed, before the loop moves to the next column.
   */
  private void build(IndexController ct){

    IndexQuery ksc1 = ct.indexSet.getDefault();
    IndexDataHolder d = (IndexDataHolder)ct.indexSet.context.indexMeta;
    IndexColumn[] idata = d.columns.indexes;

    // column 0 is skipped; every single-property column is rebuilt from the name_id index
    for(int i=1;i<idata.length;i++){
      IndexColumn c = idata[i];

      if(c.state == 2){
        build++;
        IndexQuery ksc_2 = ct.indexSet.indexes.indexes[i];

        ksc_2.getIndex();
        this.build(ksc1, ksc_2);
        ct.flush();
      }
    }

  }
  /**
   * Copies by entity pointer alone: each key from ksc1's full scan becomes a new IdxKey built from
   * its ptr_entity and is passed to ksc2.replace.
   */
  private void build(IndexQuery ksc1, IndexQuery ksc2){

    
    int nkeys = 0;
    KeyCursor kscs = ksc1.scanAll();
    IdxKey k1 = null;

    while(kscs.hasNext()){
      k1 = (IdxKey)kscs.next();
      ksc2.replace(new IdxKey(k1.ptr_entity));
      nkeys++;

    }
  }
  
  /**
   * Same loop as build(IndexController), but it prints the column count and calls the printing
   * copy variant.
   */
  private void build_test(IndexController ct){

    IndexQuery ksc1 = ct.indexSet.getDefault();
    IndexDataHolder d = (IndexDataHolder)ct.indexSet.context.indexMeta;
    IndexColumn[] idata = d.columns.indexes;

    System.out.println("idata.length: "+idata.length);
    for(int i=1;i<idata.length;i++){
      IndexColumn c = idata[i];

      if(c.state == 2){
        build++;
        IndexQuery ksc_2 = ct.indexSet.indexes.indexes[i];

        ksc_2.getIndex();
        this.build_test(ksc1, ksc_2);
        ct.flush();
      }
    }

  }
  /**
   * Counts the keys ksc1 would supply without writing anything to ksc2.
   */
  private void build_test_cnt(IndexQuery ksc1, IndexQuery ksc2){
    
    
    int nkeys = 0;
    KeyCursor kscs = ksc1.scanAll();
    IdxKey k1 = null;
    while(kscs.hasNext()){
      k1 = (IdxKey)kscs.next();
      IdxKey k2 = new IdxKey(k1.ptr_entity);
      nkeys++;

    }
    System.out.println("nkeys: "+nkeys);
  }
  /**
   * Same copy as build(IndexQuery, IndexQuery), then prints how many keys were passed to replace.
   */
  private void build_test(IndexQuery ksc1, IndexQuery ksc2){
    
    int nkeys = 0;
    KeyCursor kscs = ksc1.scanAll();
    IdxKey k1 = null;

    while(kscs.hasNext()){
      k1 = (IdxKey)kscs.next();
      ksc2.replace(new IdxKey(k1.ptr_entity));
      nkeys++;

    }
    System.out.println("nkeys: "+nkeys);
  }


}
