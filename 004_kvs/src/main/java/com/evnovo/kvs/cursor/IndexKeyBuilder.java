/*
 * Builds an IdxKey for an entity stored at a given pointer, copying its name or id, kind and
 * parent path, and the values of the configured properties in spec order.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;

public class IndexKeyBuilder {

	private EntityKeyLoader.PropertySpec[] properties;

	public IndexKeyBuilder(EntityKeyLoader.PropertySpec[] properties) {
		this.properties = properties;
	}

	public IdxKey createIdxKey(Entity entity, long ptrEntity) {
		PropertyValue[] pv = this.extractValues(entity);
		Object vo = entity.get_key().get_name_id();
		String pkind = entity.get_key().get_kind();
		String pancestor = null;
		Key parent = entity.get_key().get_parent();
		if (parent != null) {
			pancestor = parent.get_path();
		}
		IdxKey key = new IdxKey(vo, pkind, pancestor, ptrEntity);
		key.pv = pv;
		return key;
	}

	private PropertyValue[] extractValues(Entity entity) {
		// With no properties the values array is null; properties the entity lacks stay null
		// slots.
		if (properties.length == 0) {
			return null;
		}
		PropertyValue[] pv = new PropertyValue[properties.length];
		for (int i = 0; i < properties.length; i++) {
			if (entity.has_property(properties[i].name)) {
				pv[i] = entity.pc.get_property(properties[i].name);
			}
		}
		return pv;
	}
}
