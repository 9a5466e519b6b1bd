/*
 * Offline command-line and library entry points for maintaining a datastore: building, checking
 * and deleting secondary indexes, updating index states, flushing the rvLog and copying a whole
 * store. Each overload that takes a path and instance number builds an InstanceConfig in "rw"
 * mode, gets the store through Datastore.instance and hands its ds_controller to the overload that
 * takes a Datastore2. The main method picks one of these operations from its first argument.
 * Copying checks the source header version: stores below version 6 go through an inline pipeline
 * of copiers, and every other case goes to CopyDatastore. IOException and QueryException are
 * rethrown as DataStoreException, carrying the message and the caught exception's own cause.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.copy.AuxIndexCopier;
import com.evnovo.kvs.copy.CopyContext;
import com.evnovo.kvs.copy.IndexCopier;
import com.evnovo.kvs.copy.IndexXmlCopier;
import com.evnovo.kvs.copy.MainIndexCopier;
import com.evnovo.kvs.copy.PtableCopier;
import com.evnovo.kvs.copy.TableCopier;
import com.evnovo.kvs.copy.TreeCopySession;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.DatastorePath;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.ds.local.LocalStore;
import com.evnovo.kvs.ds.local.StoreHeaderFile;
import com.evnovo.kvs.ds.local.StoreOpener;
import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.cursor.KscConfig;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * These tools may execute statements to data store files in specified folder
 */
public class Offline {
	/**
	 * Command words that main compares against args[0]; print_options shows the same words with
	 * their arguments.
	 */
	public static final String BUILD_INDEXES   = "build-indexes";
	public static final String CHECK_INDEXES   = "check-indexes";
	public static final String DATASTORE_COPY  = "datastore-copy";
	public static final String HELP            = "help";
	public static final String FLUSH           = "flush";
	
	/**
	 * Print root tables
	 * 
	 * @param ds_controller
	 */
	public void print_root_tables(Datastore2 ds_controller) {
		// Prints the kind, key and index tables and then the index set, always in that order.
		Test_16_print p = new Test_16_print(ds_controller);
		p.print_kind_table();
		p.print_key_table();
		p.print_index_table();
		p.print_index_set();
	}
	/**
	 * Build secondary indexes
	 * 
	 * @param ds_controller
	 * 
	 * @throws DataStoreException
	 */
	public void build_indexes(Datastore2 ds_controller) throws DataStoreException {
		// Index_build is created only so that it runs; the object is not kept.
		try {
			new Index_build(ds_controller);
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Build secondary indexes
	 * 
	 * @param path
	 * @param datastore_instance
	 * @throws DataStoreException
	 */
	public void build_indexes(String path, int datastore_instance) throws DataStoreException {
		// The store is opened read-write, so the same instance config is used as for any other
		// write.
		InstanceConfig config = new InstanceConfig(path, datastore_instance, "rw");
		Datastore ds = Datastore.instance(config);
		build_indexes(ds.ds_controller);
	}
	
	/**
	 * Counts each index set's entries per cursor, prints them and reports whether any set has
	 * counts that differ from its first cursor's count; a true result prints the hint to rebuild
	 * the indexes.
	 */
	public void index_check(Datastore2 ds_controller) throws DataStoreException {
		Map<Long, index_check.IdxStat> m = new HashMap<>();
		
		index_check s = new index_check();
		s.check_index_table(ds_controller, m);

		System.out.println("------------Check Indexes --------");
		boolean err = s.test(m);

		System.out.println("Error: "+err);
		if (err) {
			System.out.println("Run Offline.build_indexes().");
		}
	}
	
	/**
	 * Check secondary indexes
	 * 
	 * @param path
	 * @param datastore_instance
	 * @throws DataStoreException
	 */
	public void index_check(String path, int datastore_instance) throws DataStoreException {
		InstanceConfig config = new InstanceConfig(path, datastore_instance, "rw");
		Datastore ds = Datastore.instance(config);
		index_check(ds.ds_controller);
	}
	
	/**
	 * Counts the keys of each index in indexContext and prints them with a total; unlike
	 * index_check it reports no error flag.
	 */
	public void index_check_i8b(Datastore2 ds_controller) throws DataStoreException {
		Map<Long, index_check_i8b.i8b_stat> m = new HashMap<>();
		
		index_check_i8b s = new index_check_i8b();
		s.check_index_table(ds_controller, m);

		System.out.println("----------- Check Indexes --------");
		s.test(m);
		System.out.println("----------- Check Indexes end -----");
	}
	
	/**
	 * Check secondary indexes
	 * 
	 * @param path
	 * @param datastore_instance
	 * @throws DataStoreException
	 */
	public void index_check_i8b(String path, int datastore_instance) throws DataStoreException {
		InstanceConfig config = new InstanceConfig(path, datastore_instance, "rw");
		Datastore ds = Datastore.instance(config);
		index_check_i8b(ds.ds_controller);
	}
	
	/**
	 * The rvLog is reset first, and only then is the index removed by name from indexContext.
	 */
	public void delete_i8b(Datastore2 ds_controller, String name) throws DataStoreException {
		flush_rvlog(ds_controller);
		ds_controller.indexContext.removeByName(name);
	}
	
	/**
	 * Delete a secondary index
	 * 
	 * @param path
	 * @param datastore_instance
	 * @param name
	 * @throws DataStoreException
	 */
	public void delete_i8b(String path, int datastore_instance, String name) throws DataStoreException {
		InstanceConfig config = new InstanceConfig(path, datastore_instance, "rw");
		Datastore ds = Datastore.instance(config);
		delete_i8b(ds.ds_controller, name);
	}
	
	/**
	 * Updates the states of the index properties
	 * 
	 * @param controller
	 * @throws DataStoreException
	 */
	public void update_index_states(Datastore2 controller) throws DataStoreException {
		// Both failure types are mapped to DataStoreException, so callers only handle the store's
		// own exception.
		try {
			new Update_index_states().update_index_states(controller);
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e.getCause());
		} catch (QueryException e) {
			throw new DataStoreException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Autoflush is switched off while resetLog runs, and the value read beforehand is put back
	 * afterwards, so a store that had autoflush off keeps it off.
	 */
	public void flush_rvlog(Datastore2 controller) throws DataStoreException {
		boolean autoflush = controller.config.get_autoflush();
		controller.config.set_autoflush(false);
		
		controller.rvLog.controller.resetLog();
		
		controller.config.set_autoflush(autoflush);
	}
	
	/**
	 * Reached only from the flush command in main.
	 */
	private void flush_rvlog(String path, int datastore_instance) throws DataStoreException {
		InstanceConfig config = new InstanceConfig(path, datastore_instance, "rw");
		Datastore ds = Datastore.instance(config);
		flush_rvlog(ds.ds_controller);
	}
	
	/*
	 * DATASTORE COPY
	 * 
	 */
	public void copy(
			String source_path,
			int source_datastore,
			String target_path,
			int target_datastore
			) throws DataStoreException {		

		try {
			InstanceConfig config = new InstanceConfig(source_path, source_datastore, "rw");
			StoreHeaderFile header = new StoreHeaderFile(config);
			// The inline copy runs only when the header file exists and reports a version below 6;
			// a missing header or a version of 6 or more goes to CopyDatastore below.
			if (header.exists2() && header.readVersion() < 6) {
				// stores older than version 6 are copied kind by kind, key by key and entity by entity
				new StoreOpener();
				InstanceConfig source_config = new InstanceConfig(source_path, source_datastore, "rw");
				StoreHeaderFile source_header = new StoreHeaderFile(source_config);
				boolean can_copy;
				if (source_header.exists2() && source_header.exists2()) {
					int bucket_version = source_header.readVersion();
					System.out.println("u.get_bucket_version: " + bucket_version);
					System.out.println("--------------------------");
					// Only version 5 is accepted here, so a version-4 source prints the message
					// and stops the process.
					if (bucket_version != 5) {
						System.out.println("The source version must be 5");
						can_copy = false;
					} else {
						// The log file is found by appending "rvloga" to the header path; any size
						// other than 128, for example 256, blocks the copy.
						FileChannelFile rvlogfile = new FileChannelFile(String.valueOf(source_header.path) + "rvloga", "rw");
						long size = rvlogfile.size();
						rvlogfile.close();
						// the log holds only its header when it has been flushed
						if (128L == size) {
							can_copy = true;
						} else {
							System.out.println("Flush the log with kvs-1.0.4.beta.jar(v5) before copy.");
							can_copy = false;
						}
					}
				} else {
					can_copy = false;
				}
				// The failure ends the JVM with status -1 instead of throwing, so a calling method
				// never regains control.
				if (!can_copy) {
					System.err.println("cannot create copy");
					System.exit(-1);
				}
				source_path = DatastorePath.datastorePath(source_path, source_datastore);
				String copy_path = DatastorePath.datastorePath(target_path, target_datastore);
				System.out.println("source_path: " + source_path);
				System.out.println("copy_path: " + copy_path);
				// The target instance directory must not exist yet; otherwise a RuntimeException
				// is thrown before anything is written.
				if (new File(copy_path).exists()) {
					throw new RuntimeException("Instance path exists. Create copy on a clean instance path");
				}
				// The static entry size is raised to 32 for the whole copy and set to 24 at the
				// end of this branch, so it affects every cursor config in the JVM while the copy
				// runs.
				KscConfig.entry_size = 32;
				LocalStore source_store = new LocalStore(source_config);
				Test_16_print p = new Test_16_print(source_store);
				p.print_kind_table();
				p.print_key_table();
				// The target is opened as a normal Datastore, and its root and common bucket
				// contexts receive the copied trees.
				Datastore datastore = Datastore.instance(new InstanceConfig(target_path, target_datastore, "rw"));
				BucketContext root_context = datastore.ds_controller.contextManager.rootBucket;
				BucketContext common_context = datastore.ds_controller.contextManager.commonBucket;
				// The IndexXmlCopier instance is not kept; only its construction runs.
				new IndexXmlCopier(source_store, datastore.ds_controller);
				// The PtableCopier supplies rootTable and commonTable, the maps that all later
				// copiers share between the source and target positions.
				PtableCopier copy_context = new PtableCopier(source_store, datastore.ds_controller);
				TreeCopySession copy_root_ksc = new TreeCopySession(root_context, copy_context.rootTable);
				TreeCopySession copy_common_ksc = new TreeCopySession(common_context, copy_context.commonTable);
				// The common session's btreeCopier is marked done and given a CopyContext over the
				// source store and common bucket as its tree root before any records are copied.
				copy_common_ksc.btreeCopier.done = true;
				CopyContext common_lookup = new CopyContext(source_store, common_context);
				copy_common_ksc.btreeCopier.treeRoot = common_lookup;
				System.out.println("copy kinds");
				// Kinds and then keys are copied into the root table, and both record their tree
				// statistics in the root session.
				MainIndexCopier kind_copier = new MainIndexCopier(source_store, datastore.ds_controller);
				kind_copier.entityTable = copy_context.rootTable;
				kind_copier.treeStats = copy_root_ksc;
				kind_copier.copyMainRecords();
				System.out.println("copy keys");
				AuxIndexCopier key_copier = new AuxIndexCopier(source_store, datastore.ds_controller);
				key_copier.entityTable = copy_context.rootTable;
				key_copier.treeStats = copy_root_ksc;
				key_copier.copyAuxRecords();
				System.out.println("copy common entites");
				// Common entities go first so that commonTable is filled before IndexCopier reads
				// it as its offsetMap.
				TableCopier common_copier = new TableCopier(source_store, common_context);
				common_copier.offsetMap = copy_context.commonTable;
				long entities = common_copier.copyAll();
				System.out.println("entities: " + entities);
				// Index copying reads offsets from commonTable, writes through rootTable, and uses
				// the common session for index trees and the root session for key-value trees.
				IndexCopier entity_copier = new IndexCopier(source_store, datastore.ds_controller);
				entity_copier.offsetMap = copy_context.commonTable;
				entity_copier.targetMap = copy_context.rootTable;
				entity_copier.indexTreeCopier = copy_common_ksc;
				entity_copier.kvTreeCopier = copy_root_ksc;
				entity_copier.copyIndexes();
				// Both buckets get a fresh block header at offset 0 only after all records are
				// written.
				byte[] common_header = BlockFactory.createHeader();
				common_context.bucketStore.writeAt(0L, common_header);
				byte[] root_header = BlockFactory.createHeader();
				root_context.bucketStore.writeAt(0L, root_header);
				// The source is closed before the target, and the temporary files of the
				// PtableCopier are deleted only after both stores are closed.
				source_store.close();
				datastore.ds_controller.close();
				copy_context.deleteTmpFiles();
				System.out.println("--------------------common stat---------------------");
				copy_common_ksc.stats.printStats();
				System.out.println("--------------------root stat----------------------");
				copy_root_ksc.stats.printStats();
				System.out.println("copy_common_ksc.tree_copy.entity_cnt: " + copy_common_ksc.btreeCopier.count);
				KscConfig.entry_size = 24;
				return;
			}
			// Handles sources without a header file and sources of version 6 or higher.
			CopyDatastore ds = new CopyDatastore(); 
			ds.copy(source_path, source_datastore, target_path, target_datastore);
		} 
		catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e.getCause());
		}
		catch (QueryException e) {
			throw new DataStoreException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Arguments are read by position, so a missing argument throws ArrayIndexOutOfBoundsException
	 * and a non-numeric instance throws NumberFormatException; an unknown first word does nothing.
	 * No argument at all prints the options.
	 */
	public static void main(String[] args) throws DataStoreException {
		if(args.length == 0) {
			print_options();
			return;
		}
		String first = args[0];
		
		if(BUILD_INDEXES.equals(first)) {
			String path = args[1];
			String str_instance = args[2];
			int datastore_instance = Integer.parseInt(str_instance);
			new Offline().build_indexes(path, datastore_instance);
		}
		if(CHECK_INDEXES.equals(first)) {
			String path = args[1];
			String str_instance = args[2];
			int datastore_instance = Integer.parseInt(str_instance);
			new Offline().index_check(path, datastore_instance);
		}
		if(DATASTORE_COPY.equals(first)) {
			String path1 = args[1];
			String str_instance1 = args[2];
			int datastore_instance1 = Integer.parseInt(str_instance1);
			
			String path2 = args[3];
			String str_instance2 = args[4];
			int datastore_instance2 = Integer.parseInt(str_instance2);
			new Offline().copy(	path1,
								datastore_instance1,
								path2,
								datastore_instance2
								);
		}
		if(FLUSH.equals(first)) {
			String path = args[1];
			String str_instance = args[2];
			int datastore_instance = Integer.parseInt(str_instance);
			new Offline().flush_rvlog(path, datastore_instance);
		}
		if(HELP.equals(first)) {
			print_options();
		}
	}

	/**
	 * Prints the four commands with their arguments and an example each; "help" itself is not
	 * listed.
	 */
	public static void print_options(){
		System.out.println("OPTIONS:");

		System.out.println("\tbuild-indexes <PATH> <INSTANCE>");
		System.out.println("\tex.: build-indexes f:/data/ 555");
		System.out.println();

		System.out.println("\tcheck-indexes <PATH> <INSTANCE>");
		System.out.println("\tex.: check-indexes f:/data/ 555");
		System.out.println();

		System.out.println("\tflush <PATH> <INSTANCE>");
		System.out.println("\tex.: flush f:/data/ 555");
		System.out.println();

		System.out.println("\tdatastore-copy <SOURCE-PATH> <SOURCE-INSTANCE> <TARGET-PATH> <TARGET-INSTANCE>");
		System.out.println("\tex.: datastore-copy f:/data/ 0 f:/data/ 501");
		System.out.println();
	}
}
