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

		BucketContext context0 = ds.contextManager.firstContext;
		BucketContext context1 = ds.contextManager.secondContext;

		context0.bucketStore.navigator.readHeader();
		context1.bucketStore.navigator.readHeader();
	}
}
