/*
 * Prints one stored entity by reading its header block at the given offset and then every value
 * the header points to, using the codec for each read.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.file.TaggedRef;

import java.io.IOException;

public class PrintEntityByOffset {
	
	public void print_entity_data(EntityCodec entity_store, long offset) throws IOException {
		FileHeader entity_header = entity_store.readBlock(offset);
		// The header's length and freePage fields serve as ancestor and kind offsets, each skipped
		// when -1; rootPage, the name offset, is always read.
		if(entity_header.length != -1) {
			TaggedRef ref_entity_header_ancestor = entity_store.readValue(entity_header.length);
			System.out.println("ancestor: " + ref_entity_header_ancestor.value);
		}
		if(entity_header.freePage != -1) {
			TaggedRef ref_entity_header_kind = entity_store.readValue(entity_header.freePage);
			System.out.println("kind: " + ref_entity_header_kind.value);
		}
		TaggedRef ref_entity_header_name = entity_store.readValue(entity_header.rootPage);
		System.out.println("name: " + ref_entity_header_name.value);

		// One value is read and printed per header entry, in entry order.
		for (int i = 0; i < entity_header.entries.length; i++) {
			TaggedRef ref_entity_header_value = entity_store.readValue(entity_header.entries[i].offset);
			System.out.println("v: " + ref_entity_header_value.value);
		}


	}

}
