/*
 * Holds a property's value either directly or as an offset into stored data. The value is read
 * through an EntityCodec on the first request and kept after that.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.ds.file.PageEntry;
import com.evnovo.kvs.ds.file.TaggedRef;

import java.io.IOException;

public class PropertyValue {
	
	private PageEntry po;
	
	private TaggedRef pdata;

	private EntityCodec e_controller;
	
	private boolean loaded = false;
	
	/**
	 * Instances built from a value are marked loaded, so get_value never reads storage for them.
	 */
	public PropertyValue(Object value) {
		pdata = new TaggedRef(value);
		loaded = true;
	}

	public PropertyValue(EntityCodec entity_controller, PageEntry offset) {
		super();
		
		this.e_controller = entity_controller;
		this.po = offset;
	}
	
	public Object get_value() throws IOException {
		if (!loaded) {
			if (pdata != null) {
				return pdata.value;
			}	
			
			// With no offset there is nothing to read; the result is null and loaded stays false.
			if (po == null)
				return null;
			
			pdata = e_controller.readValue(po.offset);
			
			loaded = true;
		}		
		
		return pdata.value;
	}
	
	public PageEntry get_offset() {		
		return po;
	}
	
}
