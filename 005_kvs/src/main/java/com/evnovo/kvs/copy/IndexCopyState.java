/*
 * Pairs running IndexStats with a KvBtreeCopier on one bucket, so the trees copied through it can
 * be placed one after another.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;

import java.io.IOException;

public final class IndexCopyState {

	public IndexStats stats = new IndexStats();

	private CopyBuffer buffer;
	public KvBtreeCopier kvBtreeCopier;



	public IndexCopyState(BucketContext node) 
			throws IOException
	{
		this.kvBtreeCopier = new KvBtreeCopier(node);
		buffer = new CopyBuffer(node);
	}


}
