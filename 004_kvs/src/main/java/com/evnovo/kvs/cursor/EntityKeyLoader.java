/*
 * Fills an index key's name, kind, ancestor and property values from the entity record its
 * ptr_entity points to. The record is looked up in the context's cache first and fetched from the
 * page accessor on a miss. Time and counts are added to static ReadStats fields. The properties
 * array must be set before loadKey is called, since buildValues reads its length.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.IndexContext;
import com.evnovo.kvs.ds.pointer.NodePointer;
import com.evnovo.kvs.ds.pointer.PackedFields;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.ds.stats.ReadStats;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.PropertyValue;

public class EntityKeyLoader {

	/**
	 * Indexed properties in key order; buildValues makes one value per entry.
	 */
	public PropertySpec[] properties;
	/**
	 * Bit j set reverses the order of property j when IdxKeyComparator compares keys.
	 */
	public int descendingMask;

	private IndexContext store;
	public PageAccessor pageSource;

	private boolean readOnly = false;
	/**
	 * Read by IdxKeyComparator to decide whether a key counts as unloaded by a null pv or by a
	 * null name_id.
	 */
	public boolean lazyValues = false;

	public EntityKeyLoader(IndexContext store, int descendingMask) {
		this.store = store;
		this.pageSource = store.getPartition();
		this.descendingMask = descendingMask;
		this.readOnly = store.getPartition().isReady();
	}

	public void loadKey(IdxKey idxKey) {
		if (store.cache.size() > ReadStats.maxEdataCache) {
			ReadStats.maxEdataCache = store.cache.size();
		}
		// -1 marks a key with no entity record, so there is nothing to load.
		if (idxKey.ptr_entity == -1) {
			throw new RuntimeException("idx_key.ptr_entity == -1");
		}
		long t1 = System.nanoTime();
		Record record = store.cache.get(idxKey.ptr_entity);
		if (record == null) {
			record = pageSource.fetchBucket(idxKey.ptr_entity);
			long dd = System.nanoTime();
			ReadStats.readPtrTime += (dd - t1);
			ReadStats.readEdCount++;
			// Records are cached only when isReady() returned false at construction. The size
			// check comes before the put, so the cache can reach 51 entries.
			if (!readOnly) {
				if (store.cache.size() <= 50) {
					store.cache.put(idxKey.ptr_entity, record);
				}
			}
		}
		long t2 = System.nanoTime();
		ReadStats.readEdTotalTime += (t2 - t1);
		ReadStats.readEdTotalCount++;
		idxKey.name_id = record.nameId;
		idxKey.kind = record.pKind;
		idxKey.ancestor = record.pAncestor;
		idxKey.pv = this.buildValues(record);
		long t3 = System.nanoTime();
		ReadStats.readPropTime += (t3 - t2);
	}

	private PropertyValue[] buildValues(Record record) {
		// With no indexed properties the result is null, not an empty array.
		if (properties.length == 0) {
			return null;
		}
		
		PropertyValue[] pv = new PropertyValue[properties.length];
		for (int i = 0; i < properties.length; i++) {
			NodePointer offset = findOffset(properties[i].index, record.pData);
			// A property absent from the record gets a value wrapping null rather than a null
			// slot.
			if (offset == null) {
				pv[i] = new PropertyValue(null);
			} else {
				pv[i] = new PropertyValue();
				pv[i].set_offset(offset);
			}
		}
		return pv;
	}

	/**
	 * Returns the first pointer whose flag low bits equal the property index, or null when none
	 * match.
	 */
	private NodePointer findOffset(int index, NodePointer[] offsets) {
		NodePointer offset = null;
		for (int j = 0; j < offsets.length; j++) {
			if (index == PackedFields.getLowBits(offsets[j].flags)) {
				offset = offsets[j];
				break;
			}
		}
		return offset;
	}

	public static class PropertySpec {
		public String name;
		public int index = -1;

		public PropertySpec(String name, int index) {
			this.name = name;
			this.index = index;
		}
	}
}
