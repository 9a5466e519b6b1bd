/*
 * Copies one datastore instance into a new instance location in ordered stages. Both instances are
 * opened read-write, and a TempPtableManager built from both controllers supplies temporary root
 * and common tables that every copier shares. Step 1 copies buckets, kinds, keys, common entities
 * and indexes in that sequence, all recording into or reading from the same root_stats and
 * common_stats objects. The target's entity access is then rebuilt and flushed, step 2 scan-copies
 * through one PartitionCopier per target bucket, and step 3 writes zero headers. Finally both
 * instances are closed, the temporary files are deleted and the statistics are printed.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.util.ZeroBytes;
import com.evnovo.kvs.copy.BtreeCopier;
import com.evnovo.kvs.copy.EntityTreeCopier;
import com.evnovo.kvs.copy.IndexCopier;
import com.evnovo.kvs.copy.IndexStatsCopier;
import com.evnovo.kvs.copy.NameCopier;
import com.evnovo.kvs.copy.NameIndexCopier;
import com.evnovo.kvs.copy.OffsetRemapper;
import com.evnovo.kvs.copy.PartitionCopier;
import com.evnovo.kvs.copy.ScanCopier;
import com.evnovo.kvs.copy.TempPtableManager;
import com.evnovo.kvs.copy.TreeCopier;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.DsPaths;
import com.evnovo.kvs.index.BucketRegistry;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Copies a datastore instance to a new, empty instance path.
 */
public class CopyDatastore {

    public void copy(String source_path, int source_datastore, String target_path,
                     int target_datastore) throws IOException {

        // Both locations are resolved from a base path plus an instance number, and only the
        // resolved target path is checked below.
        String source_path1 = DsPaths.resolvePath(source_path, source_datastore);
        String copy_path = DsPaths.resolvePath(target_path, target_datastore);

        System.out.println("source_path: " + source_path1);
        System.out.println("copy_path: " + copy_path);

        // The copy is refused when the resolved target already exists. This check runs before
        // Datastore.instance opens either instance, so the copy only starts on a location that was
        // absent at that moment.
        File f = new File(copy_path);
        if (f.exists()) {
            throw new RuntimeException("Instance path exists. Create copy on a clean instance path");
        }

        Datastore ds_source = Datastore.instance(new InstanceConfig(source_path, source_datastore, "rw"));
        Datastore ds_target = Datastore.instance(new InstanceConfig(target_path, target_datastore, "rw"));

        BucketController target_buc_root = ds_target.ds_controller.tableManager.rootBucket();
        BucketController target_buc_index = ds_target.ds_controller.tableManager.commonBucket();
        BucketController td_bkt = ds_target.ds_controller.tableManager.kvBucket();

        // Prints the source's kind table, key table and index_8b before copying; nothing printed
        // here feeds the copy.
        Test_16_print p = new Test_16_print(ds_source.ds_controller);
        p.print_kind_table();
        p.print_key_table();
        p.print_index_8b();

        // rootTable and commonTable from this manager are the shared structures for every stage
        // below: rootTable serves as target stats or pointer map, and commonTable is both the
        // target for common entities and the source tree for the index and scan copies.
        TempPtableManager tmp_ptables = new TempPtableManager(ds_source.ds_controller, ds_target.ds_controller);

        //
        // STEP 1
        // Data copy, index copy

        BtreeCopier copy_root_bt = new BtreeCopier(target_buc_root, tmp_ptables.rootTable);
        // The common-table copier is marked finished and given an OffsetRemapper over the source
        // controller and the target common bucket; its wrapper common_stats is later used as
        // source stats for the index copy and seeds the common bucket's partition copier.
        BtreeCopier copy_common_bt = new BtreeCopier(target_buc_index, tmp_ptables.commonTable);
        copy_common_bt.finished = true;
        copy_common_bt.stats = new OffsetRemapper(ds_source.ds_controller, target_buc_index);
        // Each stage below is handed one of these two objects as stats or context, so all stages
        // of one table work against the same instance.
        IndexStatsCopier root_stats = new IndexStatsCopier(copy_root_bt);
        IndexStatsCopier common_stats = new IndexStatsCopier(copy_common_bt);

        // Copy buckets
        System.out.println("copy buckets");
        NameIndexCopier copy_buck = new NameIndexCopier(ds_source, ds_target);
        copy_buck.targetStats = tmp_ptables.rootTable;
        copy_buck.stats = root_stats;
        copy_buck.copy();
        // Copy kinds
        System.out.println("copy kinds");
        EntityTreeCopier c_kt2 = new EntityTreeCopier(ds_source.ds_controller, ds_target.ds_controller);
        c_kt2.pointerMap = tmp_ptables.rootTable;
        c_kt2.context = root_stats;
        c_kt2.copyTree();
        // Copy keys
        System.out.println("copy keys");
        TreeCopier c_kt3 = new TreeCopier(ds_source.ds_controller, ds_target.ds_controller);
        c_kt3.targetStats = tmp_ptables.rootTable;
        c_kt3.stats = root_stats;
        c_kt3.copy();
        // Copy common entities
        System.out.println("copy common entites");
        NameCopier copy_common_ec = new NameCopier(ds_source.ds_controller, target_buc_index);
        copy_common_ec.targetStats = tmp_ptables.commonTable;
        // copy() returns the number of common entities copied, which is only printed.
        long total_et_count = copy_common_ec.copy();
        System.out.println("entities: " + total_et_count);

        // Copy common buckets-index
        System.out.println("Copy_Indexes");
        // The index copy reads from the temporary common table and writes through the root table,
        // with common_stats as source stats and root_stats as target stats.
        IndexCopier copy_common_ksc = new IndexCopier(ds_source.ds_controller, ds_target.ds_controller);
        copy_common_ksc.sourceTree = tmp_ptables.commonTable;
        copy_common_ksc.targetTree = tmp_ptables.rootTable;
        copy_common_ksc.sourceStats = common_stats;
        copy_common_ksc.targetStats = root_stats;
        copy_common_ksc.copy();

        // recreate entity access of ds_target
        ds_target.ds_controller.entityAccess = new BucketRegistry(ds_target.ds_controller);
        // The target's entity access has just been replaced with a fresh BucketRegistry, and the
        // table manager is flushed before step 2 lists the target buckets.
        ds_target.ds_controller.tableManager.flush();

        //
        // STEP 2
        // Scan entites and others. , index remap!
        HashMap<Long, PartitionCopier> partition_copiers = new HashMap<Long, PartitionCopier>();
        // One PartitionCopier per target bucket, keyed by bucket id, taken from the bucket list as
        // it stands after step 1.
        ArrayList<BucketController> buckets = ds_target.ds_controller.tableManager.listBuckets();
        for (int i = 0; i < buckets.size(); i++) {
            BucketController bc = buckets.get(i);
            PartitionCopier pc1 = new PartitionCopier(bc);
            partition_copiers.put(bc.getId(), pc1);

        }

        // set partition_copier for scan copier
        PartitionCopier ec_c2 = new PartitionCopier(target_buc_index);
        // The common bucket gets its own copier whose stats values come from common_stats. Because
        // HashMap.put replaces any entry with the same key, this copier takes the place of one the
        // loop may have created for the same bucket id.
        ec_c2.stats.values = common_stats.stats.values;
        partition_copiers.put(target_buc_index.getId(), ec_c2);

        // -------------------
        ScanCopier n2 = new ScanCopier(ds_source, ds_target);
        // The scan reads from the temporary common table, writes through the root table and routes
        // work to the per-bucket copiers in partitionCopiers.
        n2.sourceTree = tmp_ptables.commonTable;
        n2.targetTree = tmp_ptables.rootTable;
        n2.partitionCopiers = partition_copiers;
        n2.targetStats = root_stats;
        n2.copy();

        //
        // STEP 3
        // Zero the buckets! 
        // write 0 at partition header.
        byte[] arr1 = ZeroBytes.create();
        // Each of the three target buckets gets its own fresh array written at offset 0 of its
        // storage, which is its partition header.
        target_buc_index.storage.write(0, arr1);
        byte[] arr2 = ZeroBytes.create();
        target_buc_root.storage.write(0, arr2);
        byte[] arr3 = ZeroBytes.create();
        td_bkt.storage.write(0, arr3);

        //
        // STEP 5
        // Deleting tmp_tine_tree !!!
        ds_source.ds_controller.close();
        // Both controllers are closed before the temporary tables, which were built from them, are
        // deleted.
        ds_target.ds_controller.close();
        tmp_ptables.deleteTempFiles();

        // print stats
        System.out.println("-------------------root stat----------------------");
        // The statistics are read from in-memory objects, so they can still be printed after both
        // instances are closed.
        root_stats.stats.printStats();
        System.out.println("-------------------common stat---------------------");
        common_stats.stats.printStats();
        System.out.println("copy_common_ksc.tree_copy.entity_cnt: " + copy_common_bt.depth);
        System.out.println("-------------------common stat kv -------------------");
        ec_c2.stats.printStats();


    }
   
}
