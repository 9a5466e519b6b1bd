/*
 * Holds one property value, either set directly, which marks it loaded, or left unloaded with a
 * NodePointer po that locates it; get_value throws until it is loaded.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.ds.pointer.NodePointer;

public class PropertyValue {
	
	public NodePointer po;
	
	private Object value;
	public boolean loaded=false;
	
	
	
	public PropertyValue(){		
	}
	
	public PropertyValue(Object value) {
		this.value=value;
		loaded=true;
	}

	public void set_offset(NodePointer po){
		if(po==null){
			throw new RuntimeException("po == null");
		}
		this.po=po;
	}
	
	
	public Object get_value(){
		if(loaded){
			return value;	
		}else{
			throw new RuntimeException("pv not loaded");	
		}		
	}
	
	
	
	public void set_value(Object value){
		this.value=value;
		loaded=true;
	}


}
