/*
 * Stores the declared indexes per kind in the context datastore's lookup table, wrapping each in
 * an IndexHandle. Declaring an index first normalizes its property list, then rejects a kind that
 * is already registered. A lookup returns the handle's index, or null for an unknown kind.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.index.IndexRegistry.IndexHandle;
import com.evnovo.kvs.store.KindConfigs;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class KindConfigsImpl extends KindConfigs {
	private Datastore2 context;

	public KindConfigsImpl(Datastore2 context) {
		this.context = context;
	}

	@Override
	public void add_declared_index(DeclaredIndex di) {
		normalizeProperties(di);
		IndexHandle ih = new IndexHandle(di);
		IndexHandle previd = context.lookupTable.getHandle(di.kind);
		if (previd != null)
			throw new RuntimeException("indexes for kind " + di.kind + " are already declared.");

		context.lookupTable.register(di.kind, ih);
	}

	@Override
	public DeclaredIndex get_declared_index(String kind) {
		IndexHandle ih = context.lookupTable.getHandle(kind);
		if (ih != null)
			return ih.getIndex();

		return null;
	}

	/**
	 * Rewrites di.properties as a set keyed by propertyKey and marks each listed property declared
	 * 1. A compound property also adds one single-name entry per name, with sort [0], but only if
	 * that key is new. Each listed property is put last and replaces any equal key. Example:
	 * [first_name, last_name] plus [score] yields four entries in HashMap order, which is
	 * unspecified.
	 */
	private void normalizeProperties(DeclaredIndex di) {
		Map<String, DeclaredIndexProperty> props = new HashMap<String, DeclaredIndexProperty>();
		// A null property list is left as is; an empty one becomes a new empty array.
		if (di.properties == null) {
			return;
		}
		DeclaredIndexProperty[] cprops = di.properties;
		for (int i = 0; i < cprops.length; i++) {
			DeclaredIndexProperty dip = cprops[i];
			String[] property_name = dip.property_name;
			int sort_direction[] = dip.sort_direction;

			// extract single properties
			for (int j = 0; property_name.length > 1 && j < property_name.length; j++) {
				String[] sp_name = { property_name[j] };
				int[] sp_sort = new int[1];
				DeclaredIndexProperty subdip = new DeclaredIndexProperty(sp_name, sp_sort);
				if (props.get(propertyKey(subdip)) == null) {
					props.put(propertyKey(subdip), subdip);
				}
				subdip.declared = 2;
			}
			dip.declared = 1;
			props.put(propertyKey(dip), dip);
		}
		DeclaredIndexProperty[] fp = new DeclaredIndexProperty[props.size()];
		int c = 0;
		for (Entry<String, DeclaredIndexProperty> ff : props.entrySet()) {
			DeclaredIndexProperty dip = ff.getValue();
			fp[c++] = dip;
		}
		di.properties = fp;
	}

	private void expandProperties(DeclaredIndex di) {
		Map<String, DeclaredIndexProperty> props = new HashMap<String, DeclaredIndexProperty>();
		if (di.properties == null) {
			return;
		}
		DeclaredIndexProperty[] cprops = di.properties;
		for (int i = 0; i < cprops.length; i++) {
			String[] property_name = cprops[i].property_name;
			int sort_direction[] = cprops[i].sort_direction;

			// extract single properties
			for (int j = 0; j < property_name.length; j++) {
				String[] sp_name = { property_name[j] };
				int[] sp_sort = { sort_direction[j] };
				DeclaredIndexProperty dip = new DeclaredIndexProperty(sp_name, sp_sort);
				if (props.get(propertyKey(dip)) == null) {
					props.put(propertyKey(dip), dip);
				}
				dip.declared = 2;
				if (property_name.length == 1)
					dip.declared = 1;
			}
			// set compound indexes
			if (property_name.length > 1) {
				cprops[i].declared = 1;
				props.put(propertyKey(cprops[i]), cprops[i]);
			}
		}
		DeclaredIndexProperty[] fp = new DeclaredIndexProperty[props.size()];
		int c = 0;
		for (Entry<String, DeclaredIndexProperty> ff : props.entrySet()) {
			DeclaredIndexProperty dip = ff.getValue();
			fp[c++] = dip;
		}
		di.properties = fp;
	}

	/**
	 * The key is each name followed by "|", then perm(). Because s starts as null, string
	 * concatenation gives every key the same leading "null", so only names and perm tell keys
	 * apart.
	 */
	private String propertyKey(DeclaredIndexProperty dip) {
		String s = null;
		String[] property_name = dip.property_name;
		for (int j = 0; j < property_name.length; j++) {
			s = s + property_name[j] + "|";
		}
		s = s + dip.perm();
		return s;
	}

}
