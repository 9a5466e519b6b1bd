/*
 * Holds a helper that matches a property-name list and a permutation code against the entries of a
 * KindConfigs.DeclaredIndex.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.store.KindConfigs;

import java.util.Arrays;

public class Update_index_states {

	public Update_index_states() {
	}
	public void update_index_states(Datastore2 ds_controller) {
		throw new Error("Unresolved compilation problem: \n\tpnames cannot be resolved or is not a field\n");
	}

	/**
	 * Scans the properties in order and returns true at the first whose declared flag is 1, whose
	 * property_name equals pnames element by element, and whose perm() equals perm; other entries
	 * are skipped, and no match gives false.
	 */
	private boolean is_declared(KindConfigs.DeclaredIndex declaredIndex, String[] pnames, int perm) {
		for (int i = 0; i < declaredIndex.properties.length; i++) {
			if (declaredIndex.properties[i].declared != 1) continue;
			if (Arrays.equals(declaredIndex.properties[i].property_name, pnames) &&
					perm == declaredIndex.properties[i].perm()) {
				return true;
			}
		}
		return false;
	}

}
