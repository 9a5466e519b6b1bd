/*
 * Dumps a datastore's internal state to standard output, delegating each part to a helper built on
 * demand from the datastore or its ds_controller. main opens one datastore instance and prints
 * only the root tables.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.test.TestPath;

import java.io.IOException;

public class PrintDatastore {
	/**
	 * Replaced by a new instance on every print_root_tables call.
	 */
	Test_16_print print;
	Datastore datastore;
	Datastore2 ds_controller;

	public PrintDatastore(Datastore datastore) throws QueryException {
		this.datastore = datastore;
		this.ds_controller = datastore.ds_controller;
	}

	/**
	 * Prints the bucket, kind, key and index tables, then the index set and the 8b index, in that
	 * order.
	 */
	public void print_root_tables() throws QueryException {
		print = new Test_16_print(ds_controller);
		print.print_bucket_table();
		
		print.print_kind_table();
		print.print_key_table();
		print.print_index_table();
		
		print.print_index_set();
		print.print_index_8b();
	}

	public void print_entities() throws DataStoreException, IOException {
		Print_Entities print_Entities = new Print_Entities(this.datastore);
		print_Entities.print();
	}

	public void print_bucket_header() throws DataStoreException, IOException {
		Print_bucket_header print_bucket_header = new Print_bucket_header(this.datastore);
		print_bucket_header.print();
	}

	public static void main(String[] args) throws QueryException {
		Datastore datastore = Datastore.instance(new InstanceConfig("f:/data/", TestPath.TEST));
		PrintDatastore p = new PrintDatastore(datastore);

		p.print_root_tables();

	}
}
