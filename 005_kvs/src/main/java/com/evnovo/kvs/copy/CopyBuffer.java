/*
 * Keeps a bucket context, its bucketStore and a public position that starts at 0.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;

public final class CopyBuffer {

	PrintEntityByOffset printer 
		= new PrintEntityByOffset();
	
	private BucketContext node;
	private Bucket nodeCache;
	
	public int pos = 0;

	public CopyBuffer(BucketContext node) 
			throws IOException 
	{
		this.node = node;
		this.nodeCache = node.bucketStore;
	}
	

}
