/*
 * Prints the headers of the datastore's root bucket and then its common bucket, both taken from
 * the controller's context manager.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.store.Datastore;

import java.io.IOException;

public class Print_bucket_header {
	Datastore datastore;

	public Print_bucket_header(Datastore datastore) throws IOException {
		this.datastore = datastore;
	}

	public void print() throws IOException {
		Datastore2 ds;
		ds = datastore.ds_controller;

		BucketContext context0 = ds.contextManager.rootBucket;
		BucketContext context1 = ds.contextManager.commonBucket;

		// Root header first, then common; each printHeader call produces its own output.
		context0.bucketStore.header.printHeader();
		context1.bucketStore.header.printHeader();
	}
}
