package com.evnovo.kvs.store.print;

import com.evnovo.kvs.ds.pointer.NodePointer;
import com.evnovo.kvs.ds.pointer.Record;

public class Print_EntityData {

	public static void print(Record ed){
		System.out.println("========= ED=========");
		System.out.println("ed.p_name_id: " +ed.nameId);
		System.out.println("ed.p_kind: " + ed.pKind);
		System.out.println("ed.p_ancestor: " + ed.pAncestor);
		
		for (int i=0; i<ed.pData.length; i++){
			print_po(ed.pData[i]);
		}
		System.out.println("==================");
	}

	private static void print_po(NodePointer po) {
		throw new Error("Unresolved compilation problems: \n\ttype cannot be resolved or is not a field\n\ttree_id cannot be resolved or is not a field\n\ttype cannot be resolved or is not a field\n\ttype cannot be resolved or is not a field\n");
	}
}
