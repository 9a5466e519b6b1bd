/*
 * Opens IndexCursor objects over the trees of an IndexSet. It can open every included index, the
 * one at position 0, or the one matching given property names and a direction. Names are resolved
 * through the set's column map and the index is found in the spec. openIndex then builds the tree
 * with a MetaRecord made from the set's type, counter and index id, and positions the cursor with
 * prepareFirst.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.codec.MetaRecord;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.set.IndexLookups;
import com.evnovo.kvs.index.set.IndexView;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.Tree;

import java.util.Arrays;

public class IndexLookup {

	private IndexSet indexSet;

	public IndexCursor currentIndex;

	public IndexLookup(IndexSet indexSet) {
		this.indexSet = indexSet;
	}

	public boolean isIncluded(int x) {
		final byte st = indexSet.getIndexSpec().getData(x).state;
		return st != 1 && st != 4;
	}

	/**
	 * Opens every included index; excluded positions stay null.
	 * @return
	 */
	public IndexCursor[] getAllIndexes() {
		final int length = indexSet.getIndexSpec().size();
		final IndexCursor[] array = new IndexCursor[length];
		// Excluded positions (state 1 or 4) are left null, so the array length matches the spec
		// size and callers index it by position.
		for (int x = 0; x < length; x++) {
			if (isIncluded(x)) {
				array[x] = openIndex(x);
			}
		}
		return array;
	}

	/**
	 * Opens the index at position 0.
	 * @return
	 */
	public IndexCursor getDefaultIndex() {
		return openIndex(0);
	}

	public IndexCursor getIndexByProps(String[] pnids, int dir) {
		final IndexView spec = indexSet.getIndexSpec();
		final short[] pids = PropertyIds.lookup(pnids, indexSet.context.propertyMap);
		if (pids == null)
			throw new RuntimeException("Property name not found, name: " + Arrays.toString(pnids));
		final int x = IndexLookups.findIndexByKeys(spec.getIndexes(), pids, dir);
		if (x == -1)
			throw new RuntimeException("Index not found, pnids: " + Arrays.toString(pnids) + ", perm: " + dir);
		else {
			// openIndex receives the id stored at position x, not x itself; getIndexByName does
			// the same.
			final int idxId = spec.getIndexId(x);
			return openIndex(idxId);
		}
	}

	public IndexCursor getIndexByName(String pn, int dir) {
		final IndexView spec = indexSet.getIndexSpec();
		int x = -1;
		final short pnid = indexSet.context.propertyMap.getPropertyId(pn);
		if (pnid == -1)
			throw new RuntimeException("Property name not found, name: " + pn);
		x = IndexLookups.findIndexByKey(spec.getIndexes(), pnid, dir);
		if (x == -1)
			throw new RuntimeException("Index not found, name: " + pn + ", perm: " + dir);
		else {
			final int idxId = spec.getIndexId(x);
			return openIndex(idxId);
		}
	}

	private IndexCursor openIndex(int x) {
		final IndexData id = indexSet.getIndexSpec().getData(x);
		// Only state 1 is refused at this point.
		if (id.state == 1)
			throw new RuntimeException("Index state is EXCLUDED.");
		final MetaRecord ist = new MetaRecord(indexSet.getType(), indexSet.getCount(), id.indexId);

		final Tree index = IndexTreeFactory.create(indexSet.context, ist, id);
		final IndexCursor cursor = new IndexCursor(indexSet.context, index);
		// prepareFirst is used here, while the cursors built by IndexKscBuilder use prepare.
		cursor.prepareFirst();

		return cursor;
	}
}
