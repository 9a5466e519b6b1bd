/*
 * Maps single property names to definition indexes and back, for lookup by name and listing.
 */
package com.evnovo.kvs.index2;

import com.evnovo.kvs.index.PropertyDef;

import java.util.HashMap;
import java.util.Map;

public final class NameIdTable {

	private Map<String, Integer> nameToId = new HashMap<String, Integer>();

	private Map<Integer, String> idToName = new HashMap<Integer, String>();

	
	/**
	 * Skips NAME_ID and multi-name definitions; nothing is cleared, so repeated loads add up and a
	 * repeated name or id keeps the last value.
	 */
	public final void load(PropertyDef[] defs) {
		for(int i = 0; i < defs.length; i++) {
			PropertyDef def = defs[i];
			int id = def.index;
			
			boolean b1 = def.names[0].equals("NAME_ID");
			boolean b2 =def.names.length > 1;
		
			if(!(
					b1 ||
					b2
					)) {
				nameToId.put(def.names[0], id);
				idToName.put(id, def.names[0]);
			}
		}
	}

	
	public final int size() {
		return nameToId.size();
	}

	public final int idOf(String name) {
		Integer oid = nameToId.get(name);
		
		if(oid != null) {
			return (int) oid;
		}
		return -1;
	}
	
	/**
	 * Order follows HashMap iteration; names sharing an id both come back as the one idToName kept
	 * last.
	 */
	public final String[] names() {
		String[] result = new String[nameToId.size()];
		
		int c = 0;
		for(Map.Entry<String, Integer> entry: nameToId.entrySet()) {
			String name = entry.getKey();
			int id = entry.getValue();
			
			result[c++] = idToName.get(id);
		}
		return result;
	}
}
