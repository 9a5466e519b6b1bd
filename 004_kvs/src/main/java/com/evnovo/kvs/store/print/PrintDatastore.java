/*
 * Dumps a Datastore's internal state as printed reports: the constructor captures the store and
 * its ds_controller, and each print method builds a fresh report object from one of them. main
 * opens a store, then prints the root tables followed by the entities.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.query.QueryException;

public class PrintDatastore{
	/**
	 * Stays null until print_root_tables assigns it.
	 */
	Test_16_print  print;
	Datastore datastore;
	Datastore2 ds_controller;
	
	public PrintDatastore(Datastore datastore){
		this.datastore = datastore;
		// Read once here, so root-table printing uses the controller present at construction.
		this.ds_controller = datastore.ds_controller;
	}
	
	public void print_root_tables(){
		// Rebuilt on every call instead of reused.
		print = new Test_16_print(ds_controller);
		print.print_bucket_table();
		print.print_kind_table();
		print.print_key_table();
		print.print_names_set();
		print.print_index_table();
		print.print_index_set();
		print.print_index_8b();
	}
	
	public void print_entities() throws QueryException{
		Print_Entities report = new Print_Entities(datastore);
		report.print();
	}
	
	public void print_bucket_header(){
		Print_bucket_header report = new Print_bucket_header(datastore);
		report.print();
	}
	
	public static void main(String[] args) throws QueryException{
		Datastore datastore = Datastore.instance(new InstanceConfig("f:/data/",0));
		
		PrintDatastore print = new PrintDatastore(datastore);
		print.print_root_tables();
	
		print.print_entities();
	}
	
}
