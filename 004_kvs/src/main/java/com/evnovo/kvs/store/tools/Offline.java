/*
 * Command-line maintenance entry points for a key-value datastore instance identified by a data
 * path and an instance number. Several operations have two overloads: the path/instance form opens
 * the instance with Datastore.instance in "rw" mode and passes its ds_controller, a Datastore2, to
 * the other form, which does the work. Index checks fill a map with per-index statistics through
 * index_check or index_check_i8b and then print it with that class's test method. main picks one
 * operation from its first argument.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Offline {


	public Offline() {
	}
	public void print_root_tables(String data_path, int instance) {
		Datastore ds = Datastore.instance(new InstanceConfig(data_path, instance, "rw"));
		Datastore2 ds_controller = ds.ds_controller;
		print_root_tables(ds_controller);
	}
	/**
	 * A single Test_16_print bound to ds_controller prints all five tables in turn.
	 */
	public void print_root_tables(Datastore2 ds_controller) {
		Test_16_print printer = new Test_16_print(ds_controller);
		printer.print_kind_table();
		printer.print_key_table();
		printer.print_names_set();
		printer.print_index_table();
		printer.print_index_set();
	}
	public void build_indexes(Datastore2 ds_controller) {
		new Index_build(ds_controller);
	}
	public void build_indexes(String data_path, int instance) {
		Datastore ds = Datastore.instance(new InstanceConfig(data_path, instance, "rw"));
		build_indexes(ds.ds_controller);
	}
	/**
	 * Fills m1 with one IdxStat per index set, then lets index_check.test print them and report
	 * whether any column count disagrees with the first column; on a mismatch the operator is
	 * pointed to build_indexes.
	 */
	public void index_check(Datastore2 ds_controller) {
		Map<Long, index_check.IdxStat> m1 = new HashMap<Long, index_check.IdxStat>();
		index_check checker1 = new index_check();
		checker1.check_index_table(ds_controller, m1);
		System.out.println("------------Check Indexes --------");
		boolean err = checker1.test(m1);
		System.out.println("Error: " + err);
		if (err) {
			System.out.println("Run Offline.build_indexes().");
		}
	}


	public void index_check(String path, int instance) {
		Datastore ds = Datastore.instance(new InstanceConfig(path, instance, "rw"));
		index_check(ds.ds_controller);
	}

	/**
	 * Same collect-then-print pattern as index_check, but over the key store's node records; this
	 * test only prints counts and a total, so there is no error flag to report.
	 */
	public void index_check_i8b(Datastore2 ds_controller) {
		Map<Long, index_check_i8b.i8b_stat> m1 = new HashMap<Long, index_check_i8b.i8b_stat>();
		index_check_i8b checker1 = new index_check_i8b();
		checker1.check_index_table(ds_controller, m1);
		System.out.println("----------- Check Indexes --------");
		checker1.test(m1);
		System.out.println("----------- Check Indexes end -----");
	}


	public void index_check_i8b(String path, int instance) {
		Datastore ds = Datastore.instance(new InstanceConfig(path, instance, "rw"));
		index_check_i8b(ds.ds_controller);
	}

	/**
	 * The key allocator is flushed before the named node is removed from the key store, with
	 * autoflush held off during the flush.
	 */
	public void delete_i8b(Datastore2 ds_controller, String nodeName) {
		flush_rvlog(ds_controller);
		ds_controller.keyStore.removeByName(nodeName);
	}
	
	public void delete_i8b(String path, int instance, String nodeName) {
		Datastore ds = Datastore.instance(new InstanceConfig(path, instance, "rw"));
		delete_i8b(ds.ds_controller, nodeName);
	}
	
	private void update_index_states(Datastore2 ds_controller) {
		new Update_index_states().update_index_states(ds_controller);
	}

	public void delete_index(Datastore2 ds_controller, long index_id) {
		ds_controller.indexStore.remove(index_id);
	}
	
	/**
	 * Remembers the current autoflush setting, turns it off for the duration of
	 * keyAllocator.flush() and then puts the remembered value back, so the instance config ends as
	 * it started when the flush returns normally.
	 */
	public void flush_rvlog(Datastore2 ds_controller) {
		boolean autoflush = ds_controller.instanceConfig.get_autoflush();
		ds_controller.instanceConfig.set_autoflush(false);
		ds_controller.keyAllocator.flush();
		ds_controller.instanceConfig.set_autoflush(autoflush);
	}
	
	/**
	 * Reached only from main's flush command; it flushes the key allocator directly without
	 * touching autoflush and wraps any exception, checked or unchecked, in DatastoreException.
	 */
	private void flush_rvlog(String path, int instance) {
		try {
			Datastore ds = Datastore.instance(new InstanceConfig(path, instance, "rw"));
			ds.ds_controller.keyAllocator.flush();
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}
	
	/**
	 * CopyDatastore moves data from the source path and instance to the target; its IOException is
	 * rethrown as DatastoreException.
	 */
	public void copy(String path1, int instance1, String path2, int  instance2) {
		try {
			new CopyDatastore().copy(path1, instance1, path2, instance2);
		} catch (IOException ioe) {
			throw new DatastoreException(ioe);
		}
	}
	
	/**
	 * Command names accepted as main's first argument; print_options prints the same strings.
	 */
	public static final String BUILD_INDEXES = "build-indexes";
	public static final String CHECK_INDEXES = "check-indexes";
	public static final String DATASTORE_COPY = "datastore-copy";
	public static final String FLUSH = "flush";
	public static final String HELP = "help";

	
	/**
	 * With no arguments the option list is printed. Otherwise the first argument is compared with
	 * each command name; the names differ, so at most one branch runs, and an unknown name does
	 * nothing. Arguments are read by position without a length check, so a command with too few
	 * arguments throws ArrayIndexOutOfBoundsException, and a non-numeric instance throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			print_options();
		} else {
			String s1 = args[0];
			if (BUILD_INDEXES.equals(s1)) {
				String path = args[1];
				int instance =  Integer.parseInt(args[2]);
				new Offline().build_indexes(path, instance);
			}
			if (CHECK_INDEXES.equals(s1)) {
				String path = args[1];
				int instance =  Integer.parseInt(args[2]);
				new Offline().index_check(path, instance);
			}
			if (DATASTORE_COPY.equals(s1)) {
				String path1 = args[1];
				int instance1 =  Integer.parseInt(args[2]);
				String path2 = args[3];
				int instance2 =  Integer.parseInt(args[4]);
				new Offline().copy(path1, instance1, path2, instance2);
			}
			if (FLUSH.equals(s1)) {
				String path = args[1];
				int instance =  Integer.parseInt(args[2]);
				new Offline().flush_rvlog(path, instance);
			}
			if (HELP.equals(s1)) {
				print_options();
			}
		}
	}
	public static void print_options() {
		System.out.println("OPTIONS:");
		System.out.println("	" + BUILD_INDEXES + " <PATH> <INSTANCE>");
		System.out.println("	ex.: " + BUILD_INDEXES + " f:/data/ 555");
		System.out.println();
		System.out.println("	" + CHECK_INDEXES + " <PATH> <INSTANCE>");
		System.out.println("	ex.: " + CHECK_INDEXES + " f:/data/ 555");
		System.out.println();
		System.out.println("	" + FLUSH + " <PATH> <INSTANCE>");
		System.out.println("	ex.: " + FLUSH + " f:/data/ 555");
		System.out.println();
		System.out.println("	" + DATASTORE_COPY + " <SOURCE-PATH> <SOURCE-INSTANCE> <TARGET-PATH> <TARGET-INSTANCE>");
		System.out.println("	ex.: " + DATASTORE_COPY + " f:/data/ 0 f:/data/ 501");
		System.out.println();
	}

}
