package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.store.Datastore;

public class Print_bucket_header {

	Datastore datastore;
	
	public Print_bucket_header(Datastore datastore) {
		super();
		this.datastore = datastore;
	}


	public void print() {
		Datastore2 ds_controller = datastore.ds_controller;
		PageAccessor page_a = ds_controller.tableStore.first();
		PageAccessor page_b = ds_controller.tableStore.second();
		
		page_a.bucketTable.header.print();
		page_b.bucketTable.header.print();
	}
	
}
