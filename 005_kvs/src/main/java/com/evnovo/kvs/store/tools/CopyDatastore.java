/*
 * Copies one datastore instance into a new instance path that must not exist yet, in a fixed
 * sequence of passes. It opens both stores read-write and prints the source kind, key and index
 * tables. It then copies root-bucket entities, main and auxiliary index records, common entities
 * and indexes. These passes share the rootTable and commonTable maps built by PtableCopier and two
 * TreeCopySession objects. After a second index pass driven by per-bucket IndexCopyState objects,
 * it writes fresh headers to the three target buckets, closes both stores, deletes temporary files
 * and prints statistics.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.copy.AuxIndexCopier;
import com.evnovo.kvs.copy.CopyContext;
import com.evnovo.kvs.copy.EntityCopier;
import com.evnovo.kvs.copy.IndexCopier;
import com.evnovo.kvs.copy.IndexCopyJob;
import com.evnovo.kvs.copy.IndexCopyState;
import com.evnovo.kvs.copy.IndexXmlCopier;
import com.evnovo.kvs.copy.MainIndexCopier;
import com.evnovo.kvs.copy.PtableCopier;
import com.evnovo.kvs.copy.TableCopier;
import com.evnovo.kvs.copy.TreeCopySession;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.BucketManager;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.DatastorePath;
import com.evnovo.kvs.index.BlockTable;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CopyDatastore
{
	public CopyDatastore() throws IOException, DataStoreException
	{
	}
	
	public void copy(String source_path, int source_datastore, String target_path, int target_datastore) throws DataStoreException, IOException
	{
		String source_instance_path = DatastorePath.datastorePath(source_path, source_datastore);
		String target_instance_path = DatastorePath.datastorePath(target_path, target_datastore);

		System.out.println("source_path: " + source_instance_path);
		System.out.println("copy_path: " + target_instance_path);
		
	    // An existing target path stops the copy before either store is opened, so nothing is ever
	    // written into an existing instance.
	    File f = new File (target_instance_path);
	    if (f.exists())
	    {
	    	throw new RuntimeException("Instance path exists. Create copy on a clean instance path");
	    }
	    
	    Datastore src = Datastore.instance(new InstanceConfig(source_path, source_datastore, "rw"));
	    Datastore dst = Datastore.instance(new InstanceConfig(target_path, target_datastore, "rw"));
	    BucketContext root_bucket = dst.ds_controller.contextManager.rootBucket;
	    BucketContext common_bucket = dst.ds_controller.contextManager.commonBucket;
	    BucketContext data_bucket = dst.ds_controller.contextManager.dataBucket;
	    
	    Test_16_print p = new Test_16_print(src.ds_controller);
	    p.print_kind_table();
	    p.print_key_table();
	    p.print_index_8b();
	    
	    IndexXmlCopier ixc = new IndexXmlCopier(src.ds_controller, dst.ds_controller);
	    
	    // PtableCopier supplies rootTable and commonTable, the maps handed to every later pass;
	    // its temporary files are removed only after both stores are closed.
	    PtableCopier ptb = new PtableCopier(src.ds_controller, dst.ds_controller);

	    TreeCopySession root_entity_session = new TreeCopySession(root_bucket, ptb.rootTable);
	    TreeCopySession common_entity_session = new TreeCopySession(common_bucket, ptb.commonTable);
	    // Before any copying, the common session's btree copier is marked done and given a
	    // CopyContext on the common bucket; the root session is left as constructed.
	    common_entity_session.btreeCopier.done = true;
	    CopyContext copy_context_a = new CopyContext(src.ds_controller, common_bucket);
	    common_entity_session.btreeCopier.treeRoot = copy_context_a;
	    
	    System.out.println("copy buckets");

	    // Entity copying runs first through the root session, and the main and auxiliary record
	    // passes that follow get the same rootTable and root session.
	    EntityCopier ec = new EntityCopier(src, dst);
	    ec.offsetMap = ptb.rootTable;
	    ec.treeCopier = root_entity_session;
	    ec.copyEntities();
	 
	    System.out.println("copy kinds");
	    MainIndexCopier mc = new MainIndexCopier(src.ds_controller, dst.ds_controller);
	    mc.entityTable = ptb.rootTable;
	    mc.treeStats= root_entity_session;
	    mc.copyMainRecords();
	    
	    System.out.println("copy keys");
	    AuxIndexCopier kc = new AuxIndexCopier(src.ds_controller, dst.ds_controller);
	    kc.entityTable = ptb.rootTable;
	    kc.treeStats= root_entity_session;
	    kc.copyAuxRecords();
	    
	    System.out.println("copy common entites");
	    
	    TableCopier tc = new TableCopier(src.ds_controller, common_bucket);
	    tc.offsetMap = ptb.commonTable;
	    // copyAll returns a count, which is printed as the number of common entities copied.
	    long entities = tc.copyAll();
	    
	    System.out.println("entities: "+ entities);
	    
	    // This pass takes the common table as its offset map and the root table as its target map,
	    // with the common session for index trees and the root session for key-value trees.
	    IndexCopier smpc = new IndexCopier(src.ds_controller, dst.ds_controller);
	    smpc.offsetMap = ptb.commonTable;
	    smpc.targetMap = ptb.rootTable;
	    smpc.indexTreeCopier = common_entity_session;
	    smpc.kvTreeCopier = root_entity_session;
	    smpc.copyIndexes();
	    
	    // The target's entity table is replaced and its buckets are reloaded, and the states for
	    // the second index pass are built from that reloaded bucket map.
	    dst.ds_controller.entityTable = new BlockTable(dst.ds_controller);
	    dst.ds_controller.contextManager.loadBuckets();

	    HashMap<Long, IndexCopyState> smp = new HashMap<Long, IndexCopyState> ();
	    BucketManager bk_manager = dst.ds_controller.contextManager;
	    
	    ArrayList<BucketContext> array = new ArrayList<BucketContext> (bk_manager.buckets.values());
	    for (int i = 0; i < array.size(); i++)
	    {
	      BucketContext c = (BucketContext)array.get(i);
	      IndexCopyState k = new IndexCopyState(c);
	      smp.put(Long.valueOf(c.bucketStore.getBucketId()), k);
	    }

	    // The common bucket gets its own state, starting at the common session's start offset.
	    // HashMap.put replaces any state the loop stored under the same bucket id.
	    IndexCopyState kv = new IndexCopyState(common_bucket);
	    kv.stats.start_offset = common_entity_session.stats.start_offset; 

	    smp.put(Long.valueOf(common_bucket.bucketStore.getBucketId()), kv);
	    
	    IndexCopyJob idxCopy = new IndexCopyJob(src, dst);
	    idxCopy.sourceStore = ptb.commonTable;
	    idxCopy.targetStore = ptb.rootTable;
	    idxCopy.sessions = smp;
	    idxCopy.treeCopier = root_entity_session;
	    idxCopy.copyIndexes();
	    
	    // Fresh headers go to offset 0 of the common, root and data buckets only after all copy
	    // passes and before the stores are closed.
	    byte[] b1 = BlockFactory.createHeader();
	    common_bucket.bucketStore.writeAt(0, b1);
	    byte[] b2 = BlockFactory.createHeader();
	    root_bucket.bucketStore.writeAt(0, b2);
	    byte[] b3 = BlockFactory.createHeader();
	    data_bucket.bucketStore.writeAt(0, b3);
	    
	    src.ds_controller.close();
	    dst.ds_controller.close();
	    
	    ptb.deleteTmpFiles();
	    
	    System.out.println("-------------------root stat----------------------");
	    root_entity_session.stats.printStats();
	    System.out.println("-------------------common stat---------------------");
	    common_entity_session.stats.printStats();
	    System.out.println("copy_common_ksc.tree_copy.entity_cnt: " + common_entity_session.btreeCopier.count);
	    System.out.println("-------------------common stat kv -------------------");
	    kv.stats.printStats();
	}
	
}
