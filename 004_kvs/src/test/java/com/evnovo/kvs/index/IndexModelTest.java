/*
 * Builds an in-memory index set of five columns, with no files involved. It checks how IndexFinder
 * picks a tree id by property ids, perm and state. It checks how IndexDataHolder maps tree ids to
 * column positions and roots, and how IndexDataBuilder names system-table columns by position.
 */
package com.evnovo.kvs.index;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.meta.IndexFinder;

public class IndexModelTest {

	// an index set as IndexTree.load() builds it: tree 1000 is the root index (pnid 0)
	private static IndexDataHolder kindIndexSet() {
		// Tree ids 1000 to 1004 sit at positions 0 to 4. Trees 1001 and 1002 share pnid 2 but
		// differ in perm, and 1004 covers pnids 2 then 3.
		IndexColumn[] cols = {
			new IndexColumn(1000, new short[] { 0 }, 0, -1L, IndexTree.READY),
			new IndexColumn(1001, new short[] { 2 }, 0, -1L, IndexTree.READY),
			new IndexColumn(1002, new short[] { 2 }, 1, -1L, IndexTree.BUILDING),
			new IndexColumn(1003, new short[] { 3 }, 0, -1L, IndexTree.EXCLUDED_STATE),
			new IndexColumn(1004, new short[] { 2, 3 }, 0, -1L, IndexTree.READY),
		};
		return new IndexDataHolder(77, new IndexSet(cols));
	}

	@Test
	public void finderPicksTheIndexOfOnePropertyId() {
		IndexColumn[] defs = kindIndexSet().getDefinitions();
		assertEquals(1001, IndexFinder.find(defs, (short) 2, 0));
		assertEquals(1002, IndexFinder.find(defs, (short) 2, 1)); // a BUILDING index is found too
		assertEquals(-1, IndexFinder.find(defs, (short) 3, 0)); // EXCLUDED is not
		assertEquals(-1, IndexFinder.find(defs, (short) 2, 5)); // no index with that perm
	}

	@Test
	public void finderPicksTheIndexOfSeveralPropertyIds() {
		IndexColumn[] defs = kindIndexSet().getDefinitions();
		assertEquals(1004, IndexFinder.find(defs, new short[] { 2, 3 }, 0));
		assertEquals(-1, IndexFinder.find(defs, new short[] { 3, 2 }, 0)); // the order of the properties counts
		assertEquals(1001, IndexFinder.find(defs, new short[] { 2 }, 0));
		// A null pnid array fails with a RuntimeException instead of returning -1.
		assertThrows(RuntimeException.class, () -> IndexFinder.find(defs, (short[]) null, 0));
	}

	@Test
	public void holderMapsTreeIdsToPositionsAndRoots() {
		IndexDataHolder h = kindIndexSet();
		assertEquals(77, h.getId());
		assertEquals(5, h.getIndexesLength());
		// as PropertyIndexes does: tree id from the finder, position from the holder
		int pos = h.indexAt(IndexFinder.find(h.getDefinitions(), new short[] { 2, 3 }, 0));
		// Tree 1004 is the fifth column, so its position is 4.
		assertEquals(4, pos);
		assertArrayEquals(new short[] { 2, 3 }, h.getColumn(pos).pnids);
		assertThrows(RuntimeException.class, () -> h.indexAt(999));

		// setValue stores the root in the column of that tree id, so column 2 (tree 1002) changes
		// and column 1 keeps -1.
		h.setValue(1002, 4096L);
		assertEquals(4096L, h.idAt(1002));
		assertEquals(4096L, h.getColumn(2).rootPosition);
		assertEquals(-1L, h.getColumn(1).rootPosition);
	}

	@Test
	public void systemTableMetaNamesColumnsByPosition() {
		String[] props = { "TREE_ID", "PNID", "IDX_PERM", "STATE", "IDX_ROOT" };
		IndexColumn[] cols = { new IndexColumn(0, new short[] { 0 }, 0, -1L, (byte) -1) };
		// Column names resolve by their index in props: PNID is 1, STATE is 3, and an unlisted
		// name gives -1.
		IndexDataBuilder idb = new IndexDataBuilder(props, new IndexSet(cols));
		assertEquals(1, idb.lookupId("PNID"));
		assertEquals(-1, idb.lookupId("NAME_ID"));
		assertEquals("STATE", idb.lookupName(3));
		assertEquals(0, idb.indexAt(0));
		idb.setValue(0, 512L);
		assertEquals(512L, idb.idAt(0));
	}
}
