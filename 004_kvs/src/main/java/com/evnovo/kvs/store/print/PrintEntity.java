/*
 * Prints an entity to standard output: its key path, then one bracketed name and value line per
 * property.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;

import java.util.Map;

public class PrintEntity {

	
	public static void print_entity(Entity e){
		String path = e.get_key().get_path();
		System.out.println("path: " +path);
        for (Map.Entry<String, PropertyValue> entry : e.get_properties().entrySet()) {
        	String key = entry.getKey();
        	PropertyValue pv = entry.getValue();
        	// Each value is read through the entity's pc from the stored PropertyValue, not taken
        	// from the map entry as is.
        	Object value = e.pc.get_property_value(pv);
        	System.out.println("["+key +" - "+value+"]");
        }
	}
}
