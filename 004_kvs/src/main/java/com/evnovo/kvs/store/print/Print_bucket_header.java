/*
 * Prints the headers of the datastore's root bucket and common bucket, in that order, using each
 * bucket table's own header printer.
 */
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
		// Both buckets come from the current controller on each call.
		PageAccessor page_a = ds_controller.tableStore.getRootBucket();
		PageAccessor page_b = ds_controller.tableStore.getCommonBucket();
		
		page_a.bucketTable.header.printHeader();
		page_b.bucketTable.header.printHeader();
	}
	
}
