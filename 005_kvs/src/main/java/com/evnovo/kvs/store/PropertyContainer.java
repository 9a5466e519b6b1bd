/*
 * Keeps named property values in a HashMap. Plain values are wrapped in PropertyValue when stored
 * and unwrapped when read.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.DataStoreException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PropertyContainer {
	public Map<String, PropertyValue> prop_list = new HashMap<String, PropertyValue>();
	
	public void set_property(String prop_name, PropertyValue pv) {
		// A null is stored as a PropertyValue holding null, so has_property returns true and
		// get_property_value yields null. A literal null argument picks this overload because
		// PropertyValue is more specific than Object.
		if (pv == null)
			pv = new PropertyValue(null);
		
		prop_list.put(prop_name, pv);
	}
	
	/**
	 * Returns the live map, so changes made through it show up in this container.
	 */
	public Map<String, PropertyValue> get_properties(){
		return prop_list;
	}

	public PropertyValue get_property(String prop_name) {
		return prop_list.get(prop_name);		
	}
	
	public Object get_property_value(String prop_name) throws DataStoreException {
		try {
			PropertyValue pv = prop_list.get(prop_name);
			// An absent name and a stored null both give null here.
			return pv == null ? null : pv.get_value();
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e.getCause());
		}		
	}

	public void set_property(String prop_name, Object value) {
		PropertyValue pv = new PropertyValue(value);
		
		prop_list.put(prop_name, pv);		
	}

	public boolean has_property(String property_name) {
		return prop_list.containsKey(property_name);
	}
}
