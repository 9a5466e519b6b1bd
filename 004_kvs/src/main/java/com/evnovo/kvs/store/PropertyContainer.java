/*
 * Keeps an entity's properties by name as PropertyValue objects, each either already loaded or
 * holding a pointer that e_store resolves on read. Lookups throw on a missing name, and reading an
 * unloaded value requires e_store to be set.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.EntityCodec;

import java.util.HashMap;
import java.util.Map;

public class PropertyContainer {

	public EntityCodec e_store;

	public Map<String, PropertyValue> prop_list=new HashMap<String, PropertyValue>();

	
	
	/**
	 * A null pv is stored as a loaded value holding null, so later reads return null instead of
	 * failing.
	 */
	public void set_property(String name, PropertyValue pv){
		if(pv==null) {
			pv=new PropertyValue(null);
		}
		prop_list.put(name, pv);
	}
	
	
	
	public Map<String, PropertyValue> get_properties() {
		return prop_list;
	}
	
	
	
	
	public PropertyValue get_property(String name) {
		PropertyValue pv=prop_list.get(name);
		if(pv==null) {
			throw new RuntimeException("Property not found. name: "+name);
		}
		return pv;		
	}
	
	public Object get_property_value(String name) {
		return get_property_value(get_property(name));		
	}
	
	/**
	 * Unloaded values are fetched through e_store.getValue; this method itself does not store the
	 * result.
	 */
	public Object get_property_value(PropertyValue pv) {
		
		if(e_store==null && !pv.loaded) {
			throw new RuntimeException("not loaded, e_store == null");
		}
		
		if(!pv.loaded) {
			return e_store.getValue(pv);
		}else {
			return pv.get_value();
		}
		
	}
	
	
	
	public void set_property(String name, int vv) {
		
	}
	
	public void set_property(String name, Object v) {
		PropertyType.get_type(v);		
	
		PropertyValue pv=new PropertyValue(v);
		
		prop_list.put(name, pv);
		
	}




	
	public boolean has_property(String name) {
		return prop_list.containsKey(name);
	}

	
	
	
	/**
	 * Needs e_store whenever any value is unloaded; po is cleared after each fetch.
	 */
	public void load_all() {		
		
		prop_list.forEach((k,v) ->{
			if(v.loaded==false) {
				e_store.getValue(v);
				v.po=null;
			}			
		});
	
	}

	
	public PropertyContainer(){}

}
