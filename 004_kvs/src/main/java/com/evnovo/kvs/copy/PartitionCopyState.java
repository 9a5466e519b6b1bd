package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.PageAccessor;

/**
 * Copy state of one target partition (bucket): its tree copier and the
 * offset where the next copied tree goes.
 */
public class PartitionCopyState {
	public TreeCopier target;
	public CopyTarget copier;

	public PartitionCopyState(PageAccessor accessor) {
		target = new TreeCopier(accessor, null);
		copier = new CopyTarget(target);
	}
}
