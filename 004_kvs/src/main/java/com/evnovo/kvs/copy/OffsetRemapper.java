/*
 * Writes a record from one page accessor into another and returns the offset where the destination
 * wrote it. remapStatic copies each out-of-line field's bucket and patches that field's offset,
 * while remap rebuilds every field header from a replacement value or from the decoded source
 * value.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.pointer.PackedFields;
import com.evnovo.kvs.ds.pointer.Record;

public class OffsetRemapper {
	public static long remapStatic(PageAccessor src_access, PageAccessor dst_access, Record record) {
		EntityCodec r1 = dst_access.datastore;
		EntityCodec r2 = src_access.datastore;
		for (int i = 0; i < record.pData.length; i++) {
			// Fields flagged with hasValueFlag carry their value inline and keep their offset.
			if (record.pData[i].hasValueFlag()) continue;
			// The record is changed in place, so after the loop its offsets point into the
			// destination.
			long next = r1.writeBucket(r2.readBucket(record.pData[i].offset));
			record.pData[i].offset = next;
		}
		return r1.writeRecord(record);
	}

	public long remap(PageAccessor src_access, PageAccessor dst_access, Record record, IntObjectList object_mapping) {
		EntityCodec r1 = dst_access.datastore;
		EntityCodec r2 = src_access.datastore;
		for (int i1 = 0; i1 < record.pData.length; i1++) {
			// The low bits of the flags give the property index used to look up a replacement;
			// without one, the decoded source value is used.
			int prop_index = PackedFields.getLowBits(record.pData[i1].flags);
			Object value = object_mapping.get(prop_index);
			if (value == null) {
				value = r2.decodeValue(record.pData[i1]);
			}
			record.pData[i1] = r1.buildHeader(value, prop_index);
		}

		return r1.writeRecord(record);
	}
}
