/*
 * Copies the record behind one source pointer in the common bucket to the destination accessor and
 * returns the destination offset that remapStatic reports.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.pointer.Record;

public class OffsetTranslator {
	private Datastore2 source;
	private PageAccessor srcAccessor;
	private PageAccessor dstAccessor;

	public OffsetTranslator(Datastore2 source, PageAccessor dstAccessor) {
		this.source = source;
		srcAccessor = this.source.tableStore.getCommonBucket();
		this.dstAccessor = dstAccessor;
	}

	public long translate(long offset) {
		// The source pointer is resolved to a record offset before the record is read.
		long src_record_offset = srcAccessor.pointerTable.allocatePointer(offset);
		Record record = srcAccessor.datastore.readRecord(src_record_offset);
		return OffsetRemapper.remapStatic(srcAccessor, dstAccessor, record);
	}
}
