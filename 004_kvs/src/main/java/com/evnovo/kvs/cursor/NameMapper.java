/*
 * Turns an index column's property-name ids into PropertySpec pairs of name and id, kept in column
 * order, by looking each id up in the NameRegistry.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.NameRegistry;

import java.util.ArrayList;
import java.util.List;

public class NameMapper {


	public static EntityKeyLoader.PropertySpec[] toNameArray(
			final NameRegistry dictionary, IndexColumn column) {
		List<EntityKeyLoader.PropertySpec> r = new ArrayList<EntityKeyLoader.PropertySpec>();
		short[] ids = column.pnids;
		int streamLength = ids.length;
		for (int i = 0; i < streamLength; i++) {
			final short pnid = ids[i];
			final String propertyName = dictionary.lookupName(pnid);
			// An id of -1 aborts the whole conversion. The name lookup has already run for that id
			// by this point.
			if (pnid == -1) {
				throw new RuntimeException("(pnid == -1)");
			}
			r.add(new EntityKeyLoader.PropertySpec(propertyName, pnid));
		}
		return r.toArray(new EntityKeyLoader.PropertySpec[r.size()]);
	}
}
