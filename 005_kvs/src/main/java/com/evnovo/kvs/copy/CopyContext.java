/*
 * Holds the parts of one copy: a controller, a source bucket taken from that controller's common
 * bucket, and a target bucket given by the caller.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;

import java.io.IOException;

public final class CopyContext {
	private Datastore2 controller;
	private BucketContext sourceStore;
	private BucketContext targetStore;

	public CopyContext(Datastore2 controller, BucketContext targetStore)
			throws IOException {
		this.controller = controller;
		this.sourceStore = this.controller.contextManager.commonBucket;
		this.targetStore = targetStore;
	}
}
