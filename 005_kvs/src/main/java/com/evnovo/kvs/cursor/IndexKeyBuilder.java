/*
 * Builds an index key from an in-memory entity. Property values come in column order. The name id,
 * kind and parent path fill the three value offsets, and the key is tied to the given entity
 * pointer.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.ValueOffset;

import java.io.IOException;

public final class IndexKeyBuilder {

	public IndexKeyBuilder(Entity entity, long ptr_entity) {
		this.entity = entity;
		this.pointer = ptr_entity;
	}
	
	public Entity entity;
	private long pointer;
	
	public final IdxKey buildKey(IndexColumns.Column[] columns) throws IOException {
		PropertyValue[] pvs = null;
		
		if(columns.length != 0) {
			pvs = new PropertyValue[columns.length];
			for(int i = 0; i<columns.length; i++ ) {
				// A property the entity lacks leaves a null slot, so later columns keep their
				// positions.
				if(entity.has_property(columns[i].name))
					pvs[i] = entity.get_property(columns[i].name);
			}
		}
		
		Object name_id = entity.get_key().get_name_id();
		String kind = entity.get_key().get_kind();
		
		ValueOffset[] vo = new ValueOffset[3];
		vo[0] = new ValueOffset(name_id);
		if(kind != null)
			vo[1] = new ValueOffset(kind);
		
		Key parent = entity.get_key().get_parent();
		if(parent != null) {
			String path = parent.get_path();
			vo[2] = new ValueOffset(path);
		}
		
		IdxKey key = new IdxKey(vo, pointer);
		key.pv = pvs;
		return key;
	}

}
