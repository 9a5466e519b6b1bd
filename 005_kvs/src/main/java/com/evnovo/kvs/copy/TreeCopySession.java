/*
 * Copies B-trees one after another into a bucket through a BtreeCopier, keeping running IndexStats
 * whose start_offset marks where the next tree goes.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.cursor.CursorBase;

import java.io.IOException;

public final class TreeCopySession {


	public IndexStats stats = new IndexStats();

	private CopyBuffer buffer;

	public BtreeCopier btreeCopier;


	public TreeCopySession(BucketContext node, StoreHandle table) 
			throws IOException
	{
		this.btreeCopier = new BtreeCopier(node, table);
		buffer = new CopyBuffer(node);
	}


	/**
	 * Returns the offset where this tree begins; for example, if the first copy's totalSize() is
	 * 12288, the first call returns 0 and the next returns 12288.
	 */
	public final long copyTree(CursorBase c)
			throws IOException 
	{
		long start_offset = this.stats.start_offset;
		CopyStats2 ca = this.btreeCopier.copyTree(c, start_offset);
		this.stats.start_offset += ca.totalSize();
		this.stats.total_keys += ca.keyCount;
		this.stats.bfsCount += ca.bfsCount;
		this.stats.inodeCount += ca.inodeCount;
		this.stats.leafCount += ca.leafCount;

		return start_offset;
	}

}
