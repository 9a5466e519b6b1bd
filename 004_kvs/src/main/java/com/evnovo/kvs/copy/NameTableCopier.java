/*
 * Copies the pages of each named table from the source datastore's common bucket to a destination
 * accessor. copyNames scans the default index of the source root table and reads each name
 * entity's NAME_ID. copyNameTable then walks the first index of the kind opened under that name.
 * Each page record is remapped by OffsetRemapper, and its pointer pair is written with MAX_OFFSET
 * as the second slot. copyTables returns the total page count and wraps IOException in
 * DatastoreException; pointers must be set first and must hold a PairPtrTable.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.ds.ptrtable.PairPtrTable;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.ForwardCursor;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

public class NameTableCopier
{
	private Datastore2 source;
	private PageAccessor srcAccessor;
	private PageAccessor dstAccessor;

	public PointerTable pointers;

	////// static ///////////////
	public static final long MAX_OFFSET = Long.MAX_VALUE;

	public NameTableCopier(Datastore2 source, PageAccessor dstAccessor)
	{
		this.source = source;
		srcAccessor = this.source.tableStore.getCommonBucket();
		this.dstAccessor = dstAccessor;
	}

	///// PUBLIC /////////////

	public long copyTables()
	{
		try
		{
			return copyNames();
		} catch (IOException e)
		{
			throw new DatastoreException(e);
		}
	}

	//////// PRIVATE ///////////////
	private long copyNames() throws IOException
	{
		long total_bfs = 0;
		int name_set_size = 0;

		SimpleIndexController names = this.source.rootTable.tree;
		IndexQuery all_names = names.indexSet.getDefault();
		KeyCursor cursor = all_names.scanAllKeys();
		while (cursor.hasNext())
		{
			IdxKey key = (IdxKey) cursor.next();
			Entity name_e = names.findEntity(key, all_names);

			// An entity whose key has no name id stops the whole copy with RuntimeException.
			if (name_e.get_key().get_name_id() == null)
			{
				throw new RuntimeException("(o_name_id_1 == null)");
			}

			String name = (String) name_e.get_property("NAME_ID");
			// A missing TBL_ID throws NullPointerException when it is unboxed to long.
			long start_page = (Long) name_e.get_property("TBL_ID");

			total_bfs += copyNameTable(name);
			name_set_size++;
		}
		return total_bfs;
	}

	private long copyNameTable(String name) throws IOException
	{
		long bfs_length = 0;
		IndexQuery page_query = this.source.kindRegistry.openKind(name).accessor.getFirstIndex();

		ForwardCursor name_cursor = new ForwardCursor(page_query);
		while (name_cursor.hasNext())
		{
			IdxKey key = (IdxKey) name_cursor.next();
			copyPage(key.ptr_entity);
			// Each page counts once, so the returned total equals the number of pages copied.
			bfs_length += 1;
		}

		return bfs_length;
	}

	private void copyPage(long page_ptr)
	{
		long old_offset = srcAccessor.pointerTable.allocatePointer(page_ptr);
		Record record = srcAccessor.datastore.readRecord(old_offset);

		long new_offset = OffsetRemapper.remapStatic(srcAccessor, dstAccessor, record);
		long new_page = dstAccessor.pointerTable.getPointer(new_offset);
		((PairPtrTable) pointers.store).writePair(page_ptr, new_page, MAX_OFFSET);
		// Reads the pointer back to check the pair just written; a different result throws
		// RuntimeException.
		long o = pointers.allocatePointer(page_ptr);
		if(o != new_page)
		{
			throw new RuntimeException("if (o != new_offset)");
		}
	}
}
