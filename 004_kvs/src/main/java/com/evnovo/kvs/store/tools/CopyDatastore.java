/*
 * Copies one datastore instance into a new, empty instance path by running a fixed sequence of
 * copiers over both opened stores. A CopySession holds the root and common copy states that every
 * copier shares. Two TreeCopier targets receive trees: one for the root bucket, and one for the
 * common bucket in common mode with an offset translator. Entities, kinds, keys, common name
 * tables and indexes are copied first, then key-value data goes through per-bucket partitions.
 * Last, a default store-name block is written at offset 0 of three target buckets, both stores
 * close, and statistics are printed.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.copy.CopySession;
import com.evnovo.kvs.copy.CopyTarget;
import com.evnovo.kvs.copy.EntityCopier;
import com.evnovo.kvs.copy.IndexCopier;
import com.evnovo.kvs.copy.KeyCopier;
import com.evnovo.kvs.copy.KeyValueCopier;
import com.evnovo.kvs.copy.KindCopier;
import com.evnovo.kvs.copy.NameTableCopier;
import com.evnovo.kvs.copy.OffsetTranslator;
import com.evnovo.kvs.copy.PartitionCopyState;
import com.evnovo.kvs.copy.TreeCopier;
import com.evnovo.kvs.datastore.DatastorePaths;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.index.BucketStore;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CopyDatastore {

	public void copy(String dir1, int ds1, String dir2, int ds2)
			throws IOException {

		
		String source_path = DatastorePaths.buildDataPath(dir1, ds1);
		String copy_path = DatastorePaths.buildDataPath(dir2, ds2);
		System.out.println("source_path: "+source_path);
    System.out.println("copy_path: "+copy_path);
		// Checked before either store is opened, so an existing target aborts the copy before
		// anything is written.
		if( (new File(copy_path)).exists()){
			throw new RuntimeException("Instance path exists. Create copy on a clean instance path");
		}

    Datastore ds_1 = Datastore.instance(new InstanceConfig(dir1, ds1
        , "rw"));
    Datastore ds_2 = Datastore.instance(new InstanceConfig(dir2, ds2
        , "rw"));
    // These three target buckets each get a default store-name block at offset 0 once copying
    // ends.
    PageAccessor target_store_root = ds_2.ds_controller.tableStore.getRootBucket();
    PageAccessor target_store_common = ds_2.ds_controller.tableStore.getCommonBucket();
    PageAccessor target_store_meta = ds_2.ds_controller.tableStore.getCommonI8bBucket();
    Test_16_print p1_1 = new Test_16_print(ds_1.ds_controller);
    p1_1.print_kind_table();
    p1_1.print_key_table();
    p1_1.print_index_8b();

    // Every copier below is handed these same two state objects, so reordering the steps changes
    // what state each one starts from.
    CopySession session = new CopySession(ds_1.ds_controller, ds_2.ds_controller);
    TreeCopier root_tree = new TreeCopier(target_store_root, session.rootState);
    TreeCopier common_tree = new TreeCopier(target_store_common, session.commonState);
    // Only the common tree runs in common mode and gets an OffsetTranslator built from the source
    // controller and the common target bucket.
    common_tree.commonMode = true;
    common_tree.offsets = new OffsetTranslator(ds_1.ds_controller, target_store_common);
    CopyTarget root_ct = new CopyTarget(root_tree);
    CopyTarget common_ct = new CopyTarget(common_tree);
    
    System.out.println("copy buckets");
    EntityCopier bc = new EntityCopier(ds_1, ds_2);
    bc.pointers = session.rootState;
    bc.target = root_ct;
    bc.copyAll();
    
    System.out.println("copy kinds");
    KindCopier kc = new KindCopier(ds_1.ds_controller, ds_2.ds_controller);
    kc.state = session.rootState;
    kc.target = root_ct;
    kc.copy();
    
    System.out.println("copy keys");
    KeyCopier kek = new KeyCopier(ds_1.ds_controller, ds_2.ds_controller);
    kek.state = session.rootState;
    kek.target = root_ct;
    kek.copy();
    
    System.out.println("copy common entites");
    NameTableCopier nck = new NameTableCopier(ds_1.ds_controller, target_store_common);
    nck.pointers = session.commonState;

    long copy_common_n_entities = nck.copyTables();
    System.out.println("entities: "+copy_common_n_entities);
    
    System.out.println("Copy_Indexes");
    IndexCopier icp = new IndexCopier(ds_1.ds_controller, ds_2.ds_controller);
    icp.commonState =  session.commonState;
    icp.rootState = session.rootState;
    icp.commonTarget = common_ct;
    icp.rootTarget = root_ct;
    icp.copy();


    // The target's query store and bucket list are rebuilt after the index copy, so the partitions
    // below come from a freshly loaded bucket list.
    ds_2.ds_controller.queryStore = new BucketStore(ds_2.ds_controller);
    ds_2.ds_controller.tableStore.loadBuckets();
    // Partitions are keyed by bucket size, so buckets sharing a size overwrite one another; the
    // common partition, put last, replaces any index-bucket partition of equal size.
    HashMap partitions = new HashMap<>();
    //Index store partitions
    ArrayList<PageAccessor> accessors = ds_2.ds_controller.tableStore.getBuckets();
    for(int i=0;i<accessors.size();i++){
      PageAccessor accessor = accessors.get(i);
      PartitionCopyState partition = new PartitionCopyState(accessor);
      partitions.put(accessor.getBucketSize(), partition);
    }
    //Common entities partition
    PartitionCopyState common_partition = new PartitionCopyState(target_store_common);
    common_partition.target.commonMode = common_ct.tree.commonMode;
    partitions.put(target_store_common.getBucketSize(), common_partition);
    
    KeyValueCopier copy_key_value_copier =  new KeyValueCopier(ds_1, ds_2);
    copy_key_value_copier.commonState = session.commonState;
    copy_key_value_copier.rootState = session.rootState;
    copy_key_value_copier.partitions = partitions;
    copy_key_value_copier.rootTarget = root_ct;
    copy_key_value_copier.copy();
    
    // Each store-name block is a fresh defaultStoreName array written after all copying has
    // finished.
    byte[] common_trailer = BlockFactory.defaultStoreName();
    target_store_common.bucketTable.writeBlock(0L,common_trailer);

    byte[] root_trailer = BlockFactory.defaultStoreName();
    target_store_root.bucketTable.writeBlock(0L,root_trailer);
    
    byte[] trailer = BlockFactory.defaultStoreName();
		target_store_meta.bucketTable.writeBlock(0L,trailer);
    // Both stores close before session.finish runs.
    ds_1.close();
    ds_2.close();
    session.finish();
    System.out.println("-------------------root stat----------------------");
    root_ct.tree.printStats();
    System.out.println("-------------------common stat---------------------");
    common_ct.tree.printStats();
    System.out.println("copy_common_ksc.tree_copy.entity_cnt: "+common_tree.entityCount);
    System.out.println("-------------------common stat kv -------------------");
    common_partition.target.printStats();
    
    
		return;

	}
}
