/*
 * Command-line and programmatic entry points for datastore maintenance. Most operations exist in
 * two forms: one takes a path and an instance number, opens that instance read-write through
 * Datastore.instance and delegates to the other, which works on an already open Datastore2. Index
 * rebuilding runs through the Index_build constructor, index checks through index_check and
 * index_check_i8b, and copying through CopyDatastore. main dispatches on its first argument to
 * build, check, copy, flush or help.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.IOException;
import java.util.HashMap;

/**
 * Helpers for offline data maintenance tasks
 */
@SuppressWarnings("all")
public class Offline {
	

    /**
     * Prints the kind, key, names-set, index table and index-set tables of an open instance;
     * nothing is changed.
     */
    public void print_root_tables(Datastore2 ds_controller) {
	Test_16_print p = new Test_16_print(ds_controller);
	p.print_kind_table();
	p.print_key_table();
        p.print_names_set();
	p.print_index_table();
        p.print_index_set();

    }

    public void build_indexes(Datastore2 ds_controller) {
	// The rebuild runs inside the Index_build constructor, so creating the object is the whole
	// operation.
	Index_build p = new Index_build(ds_controller);
    }
    


    public void build_indexes(String path, int datastore_instance) {
	Datastore datastore = Datastore.instance(new InstanceConfig(path, datastore_instance, "rw"));
	build_indexes(datastore.ds_controller);
    }

    public void index_check(Datastore2 ds_controller) {
	// check_index_table fills this map with one IdxStat per index set id, and test then reads it.
	// test returns true when a secondary index count differs from the main one, and only then is a
	// rebuild suggested.
	HashMap<Long, index_check.IdxStat> check_idx_ids = new HashMap<Long, index_check.IdxStat>();
	index_check p = new index_check();
	p.check_index_table(ds_controller, check_idx_ids);
	System.out.println("------------Check Indexes --------");

	boolean error = p.test(check_idx_ids);

	System.out.println("Error: " + error);
	if (error) {
	    System.out.println("Run Offline.build_indexes().");
	}
    }


    public void index_check(String path, int datastore_instance) {
	Datastore datastore = Datastore.instance(new InstanceConfig(path, datastore_instance, "rw"));
	index_check(datastore.ds_controller);
    }

    public void index_check_i8b(Datastore2 ds_controller) {
	// Same flow as index_check, but with an untyped map, and the result of test is not looked at.
	HashMap check_idx_ids = new HashMap();
	index_check_i8b p = new index_check_i8b();
	p.check_index_table(ds_controller, check_idx_ids);
	System.out.println("----------- Check Indexes --------");

	p.test(check_idx_ids);

	System.out.println("----------- Check Indexes end -----");

    }


    public void index_check_i8b(String path, int datastore_instance) {
	Datastore datastore = Datastore.instance(new InstanceConfig(path, datastore_instance, "rw"));
	index_check_i8b(datastore.ds_controller);
    }

    public void delete_i8b(Datastore2 ds_controller, String namespace) {
        // Pending log data is flushed through flush_rvlog before the index table for the namespace
        // is deleted.
        flush_rvlog(ds_controller);
	ds_controller.storeHandler.deleteIndexTable(namespace);
    }

    public void delete_i8b(String path, int datastore_instance, String namespace) {
	Datastore datastore = Datastore.instance(new InstanceConfig(path, datastore_instance, "rw"));
	delete_i8b(datastore.ds_controller, namespace);
    }
    
    private void update_index_states(Datastore2 ds_controller) {
        (new Update_index_states()).update_index_states(ds_controller);
    }

    public void delete_index(Datastore2 ds_controller, long index_set_id) {
	// Drops the index set with the given id through keyQuery.
	ds_controller.keyQuery.dropIndexSet(index_set_id);
    }
    
    /**
     * Flush Datastore store.
     * 
     * @param ds_controller Datastore instance
     */
    public void flush_rvlog(Datastore2 ds_controller) {
	// Autoflush is switched off only around monitor.flush() and then set back to the value it had
	// before, so the instance's setting is the same after the call.
	boolean get_autoflush = ds_controller.instanceConfig.get_autoflush();
	ds_controller.instanceConfig.set_autoflush(false);
	ds_controller.monitor.flush();
	ds_controller.instanceConfig.set_autoflush(get_autoflush);
    }

    /**
     * Command-line variant: it calls monitor.flush() directly without touching autoflush, and
     * wraps any exception in DatastoreException.
     */
    private void flush_rvlog(String path, int datastore_instance) {

	try {

	    Datastore datastore = Datastore.instance(new InstanceConfig(path, datastore_instance, "rw"));
	    datastore.ds_controller.monitor.flush();

	} catch (Exception ex) {
	    throw new DatastoreException(ex);
	}
    }

    public void copy(String path_from, int instance_from, String path_to, int instance_to) {
	// The checked IOException from CopyDatastore is rethrown as the DatastoreException used
	// throughout this class.
	try {
	    CopyDatastore ds_copy1 = new CopyDatastore();
	    ds_copy1.copy(path_from, instance_from, path_to, instance_to);
	} catch (IOException e) {
	    throw new DatastoreException(e);
	}
    }

    // #################################################################################################################
    // Command line
    // #################################################################################################################

    /**
     * Command line entry point.
     *
     * @param args <pre>
     * <b>build-indexes</b> path instance
     * <b>check-indexes</b> path instance
     * <b>flush</b> path instance
     * <b>datastore-copy</b> source-path source-instance target-path target-instance
     * <b>help</b>
     * </pre>
     */
    public static void main(String[] args) {

	// With no arguments only the options are printed.
	if (args.length == 0) {
	    print_options();

	} else {
	    String operation = args[0];

	    // Operations are tested one after another with separate ifs, so an unknown operation does
	    // nothing. A missing argument raises ArrayIndexOutOfBoundsException, and a non-numeric
	    // instance number raises NumberFormatException from Integer.parseInt.
	    if (BUILD_INDEXES.equals(operation)) {
		String path = args[1];
		int datastore_instance = Integer.parseInt(args[2]);
		(new Offline()).build_indexes(path, datastore_instance);
	    }
	    if (CHECK_INDEXES.equals(operation)) {
		String path = args[1];
		int datastore_instance = Integer.parseInt(args[2]);
		(new Offline()).index_check(path, datastore_instance);
	    }
	    if (DATASTORE_COPY.equals(operation)) {
		String path_1 = args[1];
		int di_1 = Integer.parseInt(args[2]);
		String path_2 = args[3];
		int di_2 = Integer.parseInt(args[4]);
		(new Offline()).copy(path_1, di_1, path_2, di_2);
	    }
	    if (FLUSH.equals(operation)) {
		String path = args[1];
		int datastore_instance = Integer.parseInt(args[2]);
		(new Offline()).flush_rvlog(path, datastore_instance);
	    }
	    if (HELP.equals(operation)) {
		print_options();
	    }
	}
    }

    public static void print_options() {
	System.out.println("OPTIONS:");
	System.out.println("\t" + BUILD_INDEXES + " <PATH> <INSTANCE>");
	System.out.println("\tex.: " + BUILD_INDEXES + " f:/data/ 555");
	System.out.println();
	System.out.println("\t" + CHECK_INDEXES + " <PATH> <INSTANCE>");
	System.out.println("\tex.: " + CHECK_INDEXES + " f:/data/ 555");
	System.out.println();
	System.out.println("\t" + FLUSH + " <PATH> <INSTANCE>");
	System.out.println("\tex.: " + FLUSH + " f:/data/ 555");
	System.out.println();
	System.out.println("\t" + DATASTORE_COPY + " <SOURCE-PATH> <SOURCE-INSTANCE> <TARGET-PATH> <TARGET-INSTANCE>");
	System.out.println("\tex.: " + DATASTORE_COPY + " f:/data/ 0 f:/data/ 501");
	System.out.println();
    }

    /**
     * Command names matched against args[0] in main and shown by print_options.
     */
    public static final String HELP = "help";
    public static final String BUILD_INDEXES = "build-indexes";
    public static final String CHECK_INDEXES = "check-indexes";
    public static final String FLUSH = "flush";
    public static final String DATASTORE_COPY = "datastore-copy";
}
