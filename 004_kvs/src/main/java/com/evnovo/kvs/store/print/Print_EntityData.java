/*
 * Prints a Record's header fields and, for each data pointer, the value type and tree id unpacked
 * from its flags plus its offset, between separator lines.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.ds.pointer.NodePointer;
import com.evnovo.kvs.ds.pointer.PackedFields;
import com.evnovo.kvs.ds.pointer.Record;

public class Print_EntityData {

	public static void print(Record ed){
		System.out.println("========= ED=========");
		System.out.println("ed.p_name_id: " +ed.nameId);
		System.out.println("ed.p_kind: " + ed.pKind);
		System.out.println("ed.p_ancestor: " + ed.pAncestor);
		
		// An empty pData prints only the header and the two separators.
		for (int i=0; i<ed.pData.length; i++){
			print_po(ed.pData[i]);
		}
		System.out.println("==================");
	}

	private static void print_po(NodePointer po) {
		// the flags pack the value type and the property (tree) id
		System.out.println("po.type: " + PackedFields.getType(po.flags) + ", po.tree_id: " + PackedFields.getLowBits(po.flags) + ", po.offset: " + po.offset);
	}
}
