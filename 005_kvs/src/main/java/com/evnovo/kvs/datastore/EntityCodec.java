/*
 * Stores and loads entities as records in a ValueStore. encodeEntity writes each property value,
 * then the name id, the kind and the ancestor path as separate value records. Last it writes a
 * header record listing those three pointers plus one (name index, offset) entry per property, and
 * the header's pointer is the entity's address. decodeEntity reads that header back, rebuilds the
 * key and maps the entries to PropertyValues. Both directions go through a KeyIndex that must map
 * names and indexes the same way in each.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.file.PageEntry;
import com.evnovo.kvs.ds.file.TaggedRef;
import com.evnovo.kvs.index2.KeyIndex;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;
import com.evnovo.kvs.store.PropertyValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class EntityCodec {
    
    private ValueStore valueStore;
    
    public EntityCodec(String path, String mode) throws IOException {
        valueStore = new ValueStore(path, mode);        
    }

	public final Entity decodeEntity(long pointer, KeyIndex keyIndex) throws IOException {
        Entity res = null;
        
        FileHeader header = readBlock(pointer);

        // The header's rootPage, freePage and length fields are read as the name-id, kind and
        // ancestor pointers; -1 in any of them means the value was absent.
        TaggedRef taggedId = readValueOrNull(header.rootPage);
	    TaggedRef taggedKind = readValueOrNull(header.freePage);
	    TaggedRef taggedAncestor = readValueOrNull(header.length);
	    
	    Object idObj = null;
	    String kind = null;
	    String ancestor_key_str = null;

	    if (taggedId != null) idObj = taggedId.value;
	    if (taggedKind != null) kind = (String) taggedKind.value;
	    if (taggedAncestor != null) ancestor_key_str = (String) taggedAncestor.value;

	    // The literal text NULL as an ancestor, and the text null as a name id below, are both
	    // rejected with a RuntimeException.
	    if ((ancestor_key_str != null) && (ancestor_key_str.equals("NULL"))) {
            throw new RuntimeException("ancestor.equals(\"NULL\")");
	    }

	    Key ancestor = null;
	    // The ancestor is stored as a key path string and turned back into a Key here.
	    if (ancestor_key_str != null) ancestor = KeyFactory.key_from_str(ancestor_key_str);

	    // 7 = string name id, 4 = long id
	    if (taggedId.getFlags() == 7) {
	    	String id = (String) idObj;
			if (id == null) {
				throw new RuntimeException("name_id == null");
			} else {
				if (id.equals("null")) {
					throw new RuntimeException("name_id == null");
				} else {
					res = new Entity(kind, id, ancestor);
				}
			}                
			
        } else if (taggedId.getFlags() == 4) {
            Long id = (Long) idObj;
            res = new Entity(kind, id, ancestor);
        }
	    
        res.prop_list = decodeProperties(header.entries, keyIndex);
		return res;
	}
	 
	public final long encodeEntity(Entity entity, KeyIndex keyBlock) throws IOException {
		int nproperties = entity.prop_list.values().size();

		int entry_idx = 0;
		PageEntry entries[] = new PageEntry[nproperties];

		Object value;
		Iterator<Entry<String, PropertyValue>> mapping = entity.get_properties().entrySet().iterator();

		while (mapping.hasNext()) {
			Entry<String, PropertyValue> it = (Entry<String, PropertyValue>) mapping.next();
			String name = it.getKey();
			PropertyValue pv = (PropertyValue) it.getValue();

			int index;
			long offset;

			// A property that already holds a stored PageEntry reuses its index and offset, so its
			// value is not written again.
			PageEntry offset2 = pv.get_offset();
			if (offset2 != null) {
				index = offset2.pageIndex;
				offset = offset2.offset;
			} else {
				value = pv.get_value();			
				
				index = keyBlock.indexOf(name);
				// Every new property name must already be registered in keyBlock. A -1 aborts
				// encoding, but the values of earlier properties have already been appended by
				// then.
				if (index == -1) {
					throw new RuntimeException("name not found " + "EntityHeader.find_index: " + index + ", name: " + name);
				}
				offset = writeValue(value);
			}
			entries[entry_idx++] = new PageEntry(index, offset);
		}

		String ancestor_key;
		Object entity_name_id = entity.get_key().get_name_id();
		String entity_kind = entity.get_key().get_kind();
		Key entity_parent = entity.get_key().get_parent();
		// Root entities store no ancestor; a child stores its parent's path string, which
		// decodeEntity parses back with KeyFactory.
		if (entity_parent == null) {
			ancestor_key = null;
		} else {
			ancestor_key = entity_parent.get_path();
		}

		// The name id is required, unlike the kind and the ancestor, which are stored as -1 when
		// null.
		if (entity_name_id == null){
			throw new RuntimeException("entity.get_key().get_name_id() == null");
		}

		// These come after the property values, so the header written next is the last record
		// appended for the entity.
		long header_name = writeValueOrNull(entity_name_id);
		long header_kind = writeValueOrNull(entity_kind);
		long header_ancestor = writeValueOrNull(ancestor_key);

		FileHeader entityHeader = new FileHeader(header_name, header_kind, header_ancestor, entries);
		byte[] pages = entityHeader.serialize();
		
		long pointer = this.valueStore.writeBytes(pages);
		return pointer;
	}


	/**
	 * Serializes any FileHeader and appends it the same way encodeEntity stores its header,
	 * returning the new record's pointer.
	 */
	public final long writeBlock(FileHeader block) throws IOException {
        byte[] bytes = block.serialize();
		long pointer = this.valueStore.writeBytes(bytes);
		
		return pointer;
	}
	

	public final FileHeader readBlock(long pointer) throws IOException {
		return this.valueStore.readBlock(pointer);
	}
	
	public final TaggedRef readValue(long pointer) throws IOException {
        return this.valueStore.readValue(pointer);
    }
	
	/**
	 * Delegates to ValueStore.flush, which closes the underlying ValuesFile.
	 */
	public final void flush() throws IOException {
		this.valueStore.flush();
	}
	
    /**
     * -1 is the absent marker written by writeValueOrNull, so no record is read for it.
     */
    private TaggedRef readValueOrNull(long offset) throws IOException {
        if(offset == -1L){
            return null;
        } else {
            return this.valueStore.readValue(offset);
        }
    }
    
    public final long writeValue(Object value) throws IOException {
        return this.valueStore.writeValue(value);
    }
    
    private long writeValueOrNull(Object value) throws IOException {
        if(value == null){
            return -1L;
        } else {
            return  writeValue(value);
        }
    }
	
    /**
     * Values are not read here; each PropertyValue gets this codec and its entry. Names come from
     * keyBlock.nameAt, and if two entries give the same name, the later one replaces the earlier.
     */
    private Map<String, PropertyValue> decodeProperties(PageEntry[] entries, KeyIndex keyBlock) {
    	
    	Map<String, PropertyValue> properties = new HashMap<String, PropertyValue>(); 
    	
		for (int i = 0; i < entries.length; i++) {
			PageEntry entry = entries[i];
			String name = keyBlock.nameAt(entry.pageIndex);
			properties.put(name,new PropertyValue(this, entry));
		}		

		return properties;
	}
    
}
