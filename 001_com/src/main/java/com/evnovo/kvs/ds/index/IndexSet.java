/*
 * Gives an IndexContext a type byte and an IndexLookup for opening cursors, and refuses a spec
 * that has no indexes.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.index.set.IndexView;

public class IndexSet extends IndexSetBase {

	public static int instanceCount = 0;

	public IndexLookup indexAccess;

	private byte kind = -1;

	public IndexSet(IndexContext context, byte type) {
		super(context);
		this.kind = type;
		// The lookup keeps a reference to this set and reads getType and getCount from it each
		// time it opens a cursor.
		indexAccess = new IndexLookup(this);

		if (context.getSpec().size() == 0)
			throw new RuntimeException("(index_set.get_indexes_length() == 0)");
	}

	public IndexView getIndexSpec() {
		return context.getSpec();
	}

	public long getCount() {
		return context.getSpec().getCounter();
	}

	public byte getType() {
		return this.kind;
	}

	/**
	 * Not supported; always throws.
	 */
	public void commitChangeLog() {
		throw new RuntimeException("commit_change_log");
	}

	private boolean isEnabled() {
		return true;
	}

}
