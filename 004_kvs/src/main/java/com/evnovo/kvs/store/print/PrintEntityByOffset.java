/*
 * Dumps stored entity records for debugging. A record is read from an EntityCodec at an offset, or
 * passed in directly, and its name id, kind, ancestor and each decoded data value are printed.
 * print_edata walks a list of index keys, turns each key's entity pointer into an offset through
 * the PageAccessor and prints the record found there.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;

import java.util.ArrayList;

public class PrintEntityByOffset {


	public void print_entity_data(EntityCodec e_store, long offset) {
		Record ed = e_store.readRecord(offset);
		print_entity_data(e_store, ed);
	}

	public void print_entity_data(EntityCodec e_store, Record ed) {
		System.out.println("name: " + ed.nameId);
		System.out.println("kind: " + ed.pKind);
		System.out.println("ancestor: " + ed.pAncestor);

		for (int i = 0; i < ed.pData.length; i++) {
			Object ob = e_store.decodeValue(ed.pData[i]);
			System.out.println("value data: " + ob);
		}
	}
	
	public void print_edata(PageAccessor ctx, ArrayList<AKey> vk){
		for(int i=0; i<vk.size();i++){
			// Every element must be an IdxKey; any other AKey subtype fails the cast.
			IdxKey key = (IdxKey)vk.get(i);
			long new_ptr = key.ptr_entity;
			long offset = ctx.pointerFor(key.ptr_entity);
			System.out.println("TreeCopy, new pointer: " + new_ptr);
			System.out.println("TreeCopy, offset: " + offset);
			print_entity_data(ctx.datastore, offset);
		}
		
	}

}
