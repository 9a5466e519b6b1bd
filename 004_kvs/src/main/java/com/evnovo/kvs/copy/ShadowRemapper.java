/*
 * Holds a source and a destination accessor and passes each remap call to a fresh OffsetRemapper.
 * That rebuilds the record's field headers from the mapping or from the decoded source values.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.pointer.Record;

public class ShadowRemapper {
	private PageAccessor srcAccessor;
	private PageAccessor dstAccessor;

	public ShadowRemapper(PageAccessor srcAccessor, PageAccessor dstAccessor) {
		this.srcAccessor = srcAccessor;
		this.dstAccessor = dstAccessor;
	}

	public long remap(Record record, IntObjectList objectMapping) {
		OffsetRemapper re = new OffsetRemapper();
		return re.remap(srcAccessor, dstAccessor, record, objectMapping);
	}
}
