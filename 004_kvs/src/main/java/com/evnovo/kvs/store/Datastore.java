/*
 * Opens at most one store per instance number: instance() caches each Datastore in a static map
 * keyed by InstanceConfig.get_n(), and close() removes it, so a later call builds a new one.
 * Construction checks the primary file's version, builds the Datastore2 and KvController, then
 * initialises files; entity reads, writes, deletes and queries pass straight to Datastore2.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.header.FileHeader;
import com.evnovo.kvs.kv.KvController;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.store.query.QueryIterator;

import java.util.HashMap;

public class Datastore {

	public static final int DEFAULT_INSTANCE=0;
	/**
	 * Keyed by instance number; filled by instance() and emptied by close().
	 */
	private static HashMap<Integer, Datastore> instances=new HashMap<Integer, Datastore>();
	
	
	private KvController kv_controller;
	
	public Datastore2 ds_controller;
	
	
	
	public KvController get_kv_controller() {
		return kv_controller;
	}







	/**
	 * A second call with the same instance number returns the first object and ignores any other
	 * settings in the new config.
	 */
	public static Datastore instance(InstanceConfig config){
		
		if(instances.get(config.get_n())==null){
			Datastore instance=new Datastore(config);
			instances.put(config.get_n(), instance);
		}		
		
		return instances.get(config.get_n());
	}
	
	

	
	
	private Datastore(InstanceConfig config) {
				
		try {	
			
			FileHeader header=new FileHeader(config);
			// Only an existing primary file is checked; a new store goes straight to building
			// controllers.
			if(header.hasPrimaryFile()){
				int v=header.readPrimaryVersion();
				String[] s={
						"datastore version: "+v, 
						"kvs.jar version: 21",
						"--------------------------"
				};				
				for(int i=0; i<s.length; i++){
					System.out.println(s[i]);
				}
				// Only version 21 opens; any other version prints a notice and throws.
				if(v>21){
					System.err.println("Can't open datastore.");
					System.out.println("Incompatible datastore found.");
					
					throw new DatastoreException("header version > BtreeHeader.VERSION");
				}
				
				if(v<21){
					System.err.println("Can't open datastore.");
					String[] st=new String[]{
							"Incompatible datastore found.", 
							"This release work only with version 20 (kvs.2.0)"
					};
					
					for(int i=0; i<st.length; i++){
						System.out.println(st[i]);
					}
					
					throw new DatastoreException("header version < BtreeHeader.VERSION");
				}				
			}
			
			ds_controller=new Datastore2(config);	
			kv_controller=new KvController(ds_controller);
			
			
			// Buffered mode skips creating the primary and root bucket files; other modes
			// initialise them after the controllers exist.
			if(config.get_mmode()==DataFile.MODE_BUFFERED){				
				// disable initialization	
			}else {	
					header.initPrimaryFile();
					header.initRootBucketFile();
			}		
			
			
		} catch (Exception e) {
			// Every failure, including the version DatastoreException above, is rewrapped, keeping
			// the cause's message.
			throw new DatastoreException(e);
		}		
	}
	
	

	public void insert(Entity e) throws DatastoreException {
		ds_controller.putEntity(e);
	}
	
	public Entity get(Key key) throws EntityNotFoundException, DatastoreException {
		return ds_controller.getEntity(key);
	}
	
	
	public void delete(Key key) throws DatastoreException {	
		ds_controller.deleteKey(key);
	}
		
	
	
	
	public QueryIterator iterator(Query query) throws QueryException{
		return ds_controller.query(query);	
	}
		
	
	
	public InstanceConfig get_config(){
		return ds_controller.instanceConfig;
	}
	
	
	
	public KindConfigs kind_configs() {
		return ds_controller.kindConfigs;
	}


		
 

	public void close() {
		ds_controller.close();
		// Removal uses the config's instance number, matching the key instance() stored it under.
		instances.remove(ds_controller.instanceConfig.get_n());
	}

}
