/*
 * Resolves an index's declared column names to slots in the key index and fills index keys from
 * stored entity headers. The constructor looks up the index definition for the given address and
 * resolves its columns once. fillKey then loads the entity a key points to, records header
 * offsets, and reads one property value per resolved column. IndexCursor and the comparator call
 * fillKey on keys that hold only an entity pointer.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.file.PageEntry;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index2.KeyIndex;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.ValueOffset;

import java.io.IOException;
import java.util.ArrayList;

public final class IndexColumns {

	private BucketContext store;
	private KeyIndex indexDef;
	public Column[] columns;
	/**
	 * When true, the comparator loads a key only if it lacks property values rather than offsets;
	 * the flag is read on every comparison.
	 */
	public boolean lazy = false; 

	public IndexColumns(BucketContext store, KeyIndex indexDef, int index_address) {
		this.store = store;
		this.indexDef = indexDef;
		PropertyDef idx_def = indexDef.entryAt(indexDef.slotOf(index_address));
		this.columns = parseColumns(idx_def);
	}
	
	/**
	 * Columns keep the definition's order. A name without a slot is an error, except NAME_ID,
	 * which is dropped: names [a, NAME_ID, b] give columns a and b.
	 */
	private Column[] parseColumns(PropertyDef idx_def) {
		ArrayList<Column> columns = new ArrayList<Column>();
		for(int i = 0; i<idx_def.names.length; i++ ) {
			String col = idx_def.names[i];
			int index = indexDef.indexOf(col);
			if(index == -1 && !("NAME_ID".equals(col)))
				throw new RuntimeException("MISSING DECLARED IDX(name_idx == -1), name: " + col); 
			
			if(index != -1)
				columns.add(new Column(col, index));
		}
		Column[] arr = new Column[columns.size()]; 
		return columns.toArray(arr);
	}

	public static final class Column {
		public Column(String name, int index) {
			this.name = name;
			this.index = index;
		}
		
		public int index = -1;
		public String name;
	}
	
	/**
	 * A key whose entity pointer is -1 cannot be filled. Each header field other than -1 becomes
	 * an offset into the entity file; the other slots of the three stay null.
	 */
	public final void fillKey(IdxKey idx_key) throws IOException {
		if(idx_key.ptr_entity == -1)
			throw new RuntimeException("idx_key.ptr_entity == -1");
		
		FileHeader enty = store.loadEntity(idx_key.ptr_entity);
		
		idx_key.vo = new ValueOffset[3];
		if(enty.rootPage != -1)
			idx_key.vo[0] = new ValueOffset(store.entityFile, enty.rootPage);
		if(enty.freePage != -1)
			idx_key.vo[1] = new ValueOffset(store.entityFile, enty.freePage);
		if(enty.length != -1)
			idx_key.vo[2] = new ValueOffset(store.entityFile, enty.length);
		
		idx_key.pv = readValues(enty);
	}

	/**
	 * Returns null, not an empty array, when there are no columns. For each column the header
	 * entries are scanned for a matching page index; with no match the value is built from null.
	 */
	private PropertyValue[] readValues(FileHeader hdr) throws IOException {
		// create property values
		if(columns.length == 0) return null;
		
		PropertyValue[] values = new PropertyValue[columns.length];
		for(int i = 0; i<columns.length; i++ ) {
			int page_idx =  columns[i].index;
			
			PageEntry[] entries = hdr.entries;
			
			PageEntry match = null;
			for(int j = 0; j<entries.length; j++ ) {
				PageEntry en = entries[j];
				if(en.pageIndex == page_idx) {
					match = en;
					break;
				}
			}
			
			PropertyValue pval = new PropertyValue(store.entityFile, match);
			values[i] = pval;
		}

		return values;
	}
}
