/*
 * Opens one datastore per instance number and passes entity writes, reads, deletes and queries to
 * a Datastore2 controller. instance() caches each Datastore in a static map keyed by instance
 * number. The constructor ends the process if a stored header has a version other than 6. It then
 * builds the Datastore2, then a KvController that receives this object, and writes a header block.
 * Each insert and delete goes through a new IndexUpdater, and any failure there ends the process.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.local.StoreHeaderFile;
import com.evnovo.kvs.ds.index2.IndexUpdater;
import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.kv.KvController;
import com.evnovo.kvs.store.query.PreparedQuery;
import com.evnovo.kvs.store.query.Query;

import java.io.IOException;
import java.util.HashMap;

public class Datastore {
	
	public static int DEFAULT_INSTANCE = 0;  
	
	public KvController get_kv_controller() {
		return kv_controller;
	}

	private static HashMap<Integer, Datastore> instances = new HashMap<Integer, Datastore>();

	/**
	 * Returns the datastore for the config's instance number,
	 * creating it on first use.
	 */
	public static Datastore instance(InstanceConfig cfg) {
		
		// A later call with the same number but a different path or mode still gets the instance
		// built from the first config.
		if (instances.get(cfg.get_n()) == null) {
			Datastore tmp_instance = new Datastore(cfg);
			instances.put(cfg.get_n(), tmp_instance);
		}
		
		return instances.get(cfg.get_n());
		
	}

	public Datastore2 ds_controller; 	

	private KvController kv_controller;
	
	private Datastore(InstanceConfig cfg) {
		
		try {
			// check existing datastore
			StoreHeaderFile header = new StoreHeaderFile(cfg);
			if (header.exists2()) {
				// detect version

				int u_version = header.readVersion();
				System.out.println("u.get_bucket_version: " + u_version);
				System.out.println("kvs.jar version: 6");
				
				System.out.println("--------------------------");
				// Printed line by line below when the stored version is lower than 6.
				String text = "If data is created with version 1.0.4(v5) or less: \r\n"
						+ "1. Flush rvlog with kvs-1.0.4.beta.jar(v5)\r\n"
						+ "\tcom.aza.kvs.store.tools.Offline flush <DATASTORE_PATH> <DATASTORE_INSTANCE>\r\n"
						+ "\tex.: java -classpath E:/g_server/kvstore/kvs-1.0.4.beta.jar com.evnovo.kvs.store.tools.Offline flush f:/data/ 0\r\n"
						+ "2. Create copy with kvs-1.0.5.beta.jar(v6)\r\n"
						+ "\tdatastore-copy <SOURCE-PATH> <SOURCE-INSTANCE> <TARGET-PATH> <TARGET-INSTANCE>\r\n"
						+ "\tex.: java -classpath E:/g_server/kvstore/kvs-1.0.5.beta.jar com.evnovo.kvs.store.tools.Offline datastore-copy f:/data/ 0 f:/data/ 501\r\n"
						+ "3. Use te Copy with kvs-1.0.5.beta.jar\r\n"
						+ "";
				// Only a header with version exactly 6 lets construction go on; a missing header
				// skips both checks.
				if (u_version > 6) {
					System.err.println("Can't open datastore.");
					System.out.println("header version > BtreeHeader.VERSION");
					
					System.exit(-1);
				}
				
	
				if (u_version < 6) {
					System.err.println("Can't open datastore.");
					String[] u_text = text.split("\r\n");
					for (int i = 0 ; i < u_text.length; i++) {
						System.out.println(u_text[i] );
					}
					
					System.exit(-1);
				}
			}
			
			
			// setup
			ds_controller = new Datastore2(cfg);   		
			
			// Comes after the Datastore2 setup, so ds_controller is already set when KvController
			// receives this partly built object.
			kv_controller = new KvController(this);
			
			// write a fresh header block
			FileChannelFile f = new FileChannelFile(header.path + "b_3f28cb71574d0", "rw");
			byte[] block = BlockFactory.createHeader();
			f.seek(0);
			f.write(block);
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Can't open datastore.", e);
		} catch (DataStoreException e) {
			e.printStackTrace();
			throw new IllegalStateException("Can't open datastore.", e);
		}

	}

	public void insert(Entity entity) {
		
		try {
			// Each call uses a fresh IndexUpdater; any exception, checked or not, prints its trace
			// and stops the JVM with status -1 instead of reaching the caller.
			new IndexUpdater(ds_controller).saveEntity(entity);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("tste EXIT");
			System.exit(-1);
		}
		
	}


	public Entity get(Key key) throws EntityNotFoundException {		
		return ds_controller.getEntity(key);
	}

	public void delete(Key key) {
		
		try {
			// Deleting is done by updating the indexes for the key; as with insert, any failure
			// exits the process.
			new IndexUpdater(ds_controller).updateIndexes(key);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		
	}
	
	public PreparedQuery prepare(Query query){		
			return ds_controller.prepareQuery(query);	
	}



	public InstanceConfig get_config() {
		return ds_controller.config;
	}

}
