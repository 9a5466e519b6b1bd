/*
 * Checks a finished copy by reading matching records from the source and destination datastores
 * and comparing their serialized bytes. verifyChanged walks a list of pointer positions and reads
 * each new offset from a single-pointer table, then compares the records reached through the root
 * buckets. verifyPages walks a pair pointer table in 16-byte steps and compares common-bucket
 * records for pairs whose second slot holds Long.MAX_VALUE. The first mismatch prints both records
 * and throws RuntimeException.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.ds.ptrtable.PairPtrTable;
import com.evnovo.kvs.ds.ptrtable.SinglePtrTable;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CopyVerifier {
	PageAccessor srcNodes;
	PageAccessor dstNodes;
	PageAccessor srcOffsets;
	PageAccessor dstOffsets;
	private PrintEntityByOffset printer;
	{
		printer = new PrintEntityByOffset();
	}

	/**
	 * Common buckets serve verifyPages and root buckets serve verifyChanged, on both sides.
	 */
	public CopyVerifier(Datastore src, Datastore dst) {
		srcNodes = src.ds_controller.tableStore.getCommonBucket();
		dstNodes = dst.ds_controller.tableStore.getCommonBucket();
		srcOffsets = src.ds_controller.tableStore.getRootBucket();
		dstOffsets = dst.ds_controller.tableStore.getRootBucket();
	}

	public void verifyChanged(PointerTable ptable, ArrayList<Long> changed_pionters) throws IOException {
		System.out.println("changed_pionters.size(): " + changed_pionters.size());
		// The table's store must be a SinglePtrTable, otherwise the cast throws.
		SinglePtrTable pointerTable = (SinglePtrTable) ptable.store;
		for (int i = 0; i < changed_pionters.size(); i++) {
			long position = changed_pionters.get(i);
			System.out.println("changed_pionter, position: " + position);
			long new_offset = pointerTable.readValue(position);

			Record r1 = null;
			{
				// The old position is resolved in the source root bucket, and the new offset in
				// the destination one.
				long src_cp_offset = srcOffsets.pointerTable.allocatePointer(position);
				Record o_record = srcOffsets.datastore.readRecord(src_cp_offset);
				r1 = o_record;
			}

			Record r2 = null;
			{
				long dst_cp_offset = dstOffsets.pointerTable.allocatePointer(new_offset);
				Record n_record = dstOffsets.datastore.readRecord(dst_cp_offset);
				r2 = n_record;
			}
			compareRecords(r1, r2);
		}
	}

	public void verifyPages(PointerTable ptable) throws IOException {
		PairPtrTable pointerTable = (PairPtrTable) ptable.store;
		long len = pointerTable.getStorage().size();
		System.out.println("len: " + len);
		// Each entry is a pair of longs, 16 bytes, so i is a byte position: 0, 16, 32 and so on
		// below the storage size.
		for (long i = 0; i < len; i += 16) {
			long[] p = pointerTable.readPair(i);
			System.out.println("p: " + Arrays.toString(p));
			// Only pairs marked with Long.MAX_VALUE in the second slot are compared;
			// NameTableCopier writes that marker with each copied page.
			if (p[1] != Long.MAX_VALUE) {
				continue;
			}

			long old_bucket_offset = srcNodes.pointerTable.allocatePointer(i);
			long new_bucket_offset = dstNodes.pointerTable.allocatePointer(p[0]);
			Record o_record = srcNodes.datastore.readRecord(old_bucket_offset);
			Record n_record = dstNodes.datastore.readRecord(new_bucket_offset);
			System.out.println("old: " + i + "/" + old_bucket_offset + ", new: " + p[0] + "/" + new_bucket_offset);

			compareRecords(o_record, n_record);
		}
	}

	private void compareRecords(Record o_record, Record n_record) {
		// The records must be equal byte for byte in their toBytes form.
		if (!Arrays.equals(o_record.toBytes(), n_record.toBytes())) {
			System.out.println("==============vvvvvvvvvvvvvvvvv=");
			o_record.printRecord();
			n_record.printRecord();
			throw new RuntimeException("ed not the same");
		}
	}
}
