/*
 * Debug printers for the internal tables behind a Datastore2: kind table, key table, index tables,
 * bucket table and the index sets of single kinds or keys. Most printers pick an IndexQuery and
 * pass it to print_table. print_table scans every key, fetches the record behind the key's entity
 * pointer, lays its values out as a row under a header of property names and prints the rows as a
 * table. print_names_set and print_index_set first read records from a directory index and open
 * one tree per record before printing it. The only state is the controller set at construction;
 * many printers print exceptions instead of throwing them.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.IndexContext;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index.IndexSetBase;
import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.ds.index.TypedIndexSet;
import com.evnovo.kvs.ds.pointer.NodePointer;
import com.evnovo.kvs.ds.pointer.PackedFields;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.index.NameTreeView;
import com.evnovo.kvs.index.data.IndexDataBuilder;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.index.records.NameRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.query.QueryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Test_16_print {
	
	Datastore2 ds_controller;
	
	public Test_16_print(Datastore2 ds_controller){
		this.ds_controller = ds_controller;
	}

	public Test_16_print(Datastore datsstore) {
		this.ds_controller = datsstore.ds_controller;
	}

	public void print_names_set() {
		print_names_set(ds_controller.rootTable);
	
	}

	/**
	 * Scans the name table's default index; each entry is read as a NameRecord whose table id and
	 * pnr build a NameTreeView, whose default index is then printed as a table. An empty directory
	 * prints a no-entries line; any exception ends the scan and is printed.
	 */
	@SuppressWarnings("static-access")
	public void print_names_set(NameTable index_table) {
		
		try{
			
			SimpleIndexController root_tc = index_table.tree;
			IndexQuery root_idx_2 = root_tc.indexSet.getDefault();
			int n_kinds = 0;
			
			KeyCursor it_root = root_idx_2.scanAllKeys();
			while(it_root.hasNext()){
				IdxKey secondary_key = (IdxKey) it_root.next();
				root_idx_2.loadKey(secondary_key);
			
				Entity kind = root_tc.findEntity(secondary_key, root_idx_2);
				NameRecord ekt = (NameRecord) NameRecord.fromEntity(kind);
				
				IndexQuery idx_k = new NameTreeView(ds_controller, ekt.tableId , ekt.pnr).tree.indexSet.getDefault();
				print_table(idx_k,"NAMES_SET, ekt.kind_id: " + ekt.tableId);
				n_kinds++;
			}
			if(n_kinds == 0){
				System.out.println("NAMES_SET, KindTable, no entries");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("static-access")
	public void print_index_set() {
		print_index_set(ds_controller.indexStore);
	}
	
	/**
	 * Same walk as print_names_set over the index-set directory: each IndexSetRecord supplies an
	 * id and two refs that open an IndexTree, whose default index is printed.
	 */
	@SuppressWarnings("static-access")
	public void print_index_set(IndexSetManager index_table) {
		
		try{
			
			SimpleIndexController root_tc = index_table.store;
			IndexQuery root_idx_2 = root_tc.indexSet.getDefault();
			int n_kinds = 0;
			
			KeyCursor it_root = root_idx_2.scanAllKeys();
			while(it_root.hasNext()){
				IdxKey secondary_key = (IdxKey) it_root.next();
				root_idx_2.loadKey(secondary_key);
			
				Entity kind = root_tc.findEntity(secondary_key, root_idx_2);
				IndexSetRecord isr = (IndexSetRecord) IndexSetRecord.fromEntity(kind);
				
				IndexQuery idx_k = new IndexTree(ds_controller, isr.indexSetId , isr.ref3, isr.ref4).store.indexSet.getDefault();
				
				print_table(idx_k,"INDEX_SET, isr.index_set_id: " + isr.indexSetId);
				n_kinds++;
			}
			if(n_kinds == 0){
				System.out.println("INDEX_SET, IndexTable, no entries");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one map from name to table id out of two sources: root-table kinds (NAME_ID to
	 * TBL_ID), then key-table entries (KEY_STR to KEY_ID). A key string equal to a kind name
	 * replaces that kind's id. Returns null after printing the stack trace if anything fails.
	 */
	@SuppressWarnings("static-access")
	public Map<String, Long> get_kind_key_map() {
		try{
			
			Map<String, Long> kind_key_map = new HashMap<String, Long>();
			IndexQuery root_idx_2 = ds_controller.rootTable.getFirstIndex();
			SimpleIndexController root_tc = ds_controller.rootTable.tree;
		
			KeyCursor it_root = root_idx_2.scanAllKeys();
			while(it_root.hasNext()){
				IdxKey secondary_key = (IdxKey) it_root.next();
			
				Entity kind = root_tc.findEntity(secondary_key, root_idx_2);
				String kind_name = (String) kind.get_property("NAME_ID");
				Long o_table_id = (Long) kind.get_property("TBL_ID");
				kind_key_map.put(kind_name, o_table_id);
			}
						
			IndexQuery it_key_idx = (IndexQuery) ds_controller.kindIndex.getKeyStrIndex();
			SimpleIndexController key_idx_tc = (SimpleIndexController) ds_controller.kindIndex.store;
			KeyCursor it_key = it_key_idx.scanAllKeys();
			while(it_key.hasNext()){
				IdxKey secondary_key = (IdxKey) it_key.next();
			
				Entity kind = (Entity) key_idx_tc.findEntity(secondary_key, it_key_idx);
				String key_idx_name = (String) kind.get_property("KEY_STR");
				Long key_idx_table_id = (Long) kind.get_property("KEY_ID");
				kind_key_map.put(key_idx_name, key_idx_table_id);
				
			}
			return kind_key_map;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints each index of the typed set as a tree, then its key count from TreeStat; null slots
	 * print as excluded, so there is one section per slot.
	 */
	public void print_indices(TypedIndexSet ts_controller) throws DatastoreException, IOException{
		
		IndexQuery[] prop_indices = ts_controller.accessor.getIndexes();
		
		for(int j=0; j<prop_indices.length; j++){
			System.out.println("=============================== print bp tree IDX================================");
			if(prop_indices[j] != null){
				prop_indices[j].printIndex();
			
				TreeStat ts = new TreeStat(prop_indices[j]);
				int key_count = ts.key_count(prop_indices[j]);
				System.out.println("INDEX key count: "+ key_count);
				
			}else{
				System.out.println("INDEX is EXCLUDED");
			}
		}
	}
	
	/**
	 * Prints the BUCKET records twice, once through the default index and once through the name
	 * index.
	 */
	public void print_bucket_table() {
		
		IndexQuery idx_id = ds_controller.queryStore.store.indexSet.getDefault();
		print_table(idx_id,"BUCKET id");
		
		IndexQuery idx_name = ds_controller.queryStore.getNameIndex();
		print_table(idx_name,"BUCKET name");
	}
	
	/**
	 * Print_Entities calls this before listing kinds, so its output comes first there.
	 */
	public void print_kind_table() {
		
		IndexQuery idx_id = ds_controller.rootTable.tree.indexSet.getDefault();
		print_table(idx_id,"KIND name_id");
		
		IndexQuery idx_pointer = ds_controller.rootTable.getSecondIndex();
		print_table(idx_pointer,"KIND table_id");
	}

	/**
	 * Both sections are titled KEY_TABLE; the first uses the default index, the second the key id
	 * index.
	 */
	public void print_key_table() {
		
		IndexQuery idx_id = ds_controller.kindIndex.store.indexSet.getDefault();
		print_table(idx_id,"KEY_TABLE");
		
		IndexQuery idx_pointer = ds_controller.kindIndex.getKeyIdIndex();
		print_table(idx_pointer,"KEY_TABLE");
	}
	
	/**
	 * When the registry returns null only a notice is printed; otherwise all indices, then the
	 * first index as a table.
	 */
	public void print_kind_ancestro(String key_string, String kind) throws IOException, DatastoreException {
		TypedIndexSet ts_controller = ds_controller.kindRegistry.openKeyOfKind(key_string, kind);
		System.out.println("=============================== print bp tree 888================================");
		if(ts_controller != null){
			print_indices(ts_controller);
		
			IndexQuery idx = ts_controller.accessor.getFirstIndex();
			print_table(idx,key_string + " - " + kind);
		}else{
			System.out.println("ts contr NULL");
		}
	}
	
	/**
	 * Like print_kind_ancestro for a key alone, but the table goes through print_table_key, which
	 * looks up property names per kind.
	 */
	public void print_key(String key_string) throws IOException, DatastoreException {
		TypedIndexSet ts_controller = ds_controller.kindRegistry.openKey(key_string);
		System.out.println("=============================== tree print_key: " + key_string+ " ===============================");
		if(ts_controller != null){
			print_indices(ts_controller);
		
			IndexQuery idx = ts_controller.accessor.getFirstIndex();
			print_table_key(idx,key_string);
		}else{
			System.out.println("ts contr NULL");
		}
	}
	
	/**
	 * IO and datastore errors are printed, not thrown, so print_tables goes on to the next kind
	 * after a failure.
	 */
	public void print_kind(String kind) {
		try{
			TypedIndexSet ts_controller = ds_controller.kindRegistry.openKind(kind);
			System.out.println("====== print bp tree ========" + ", kind: " + kind);
			if(ts_controller != null){
				
				print_indices(ts_controller);
				
				IndexQuery idx = ts_controller.accessor.getFirstIndex();
				print_table(idx,kind);
			}else{
				System.out.println("ts contr NULL");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DatastoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Header row holding the name of each column position from 0 to getColumnCount minus one.
	 */
	private Object[] create_header1(IndexDataBuilder index_set){
		Object[] row = new Object[index_set.getColumnCount()];
		for (int i = 0; i < row.length; i++){
			row[i] = index_set.lookupName(i);
		}
		return row;
	}

	/**
	 * Cell 0 holds the key path, then one name and value string per property in the map's
	 * iteration order, so the row is one longer than the property count.
	 */
	private Object[] create_row(Entity entity) throws IOException, DatastoreException {

		int i =1;
		Object[] row = new Object[entity.pc.prop_list.size()+1];	
		
		row[0] = entity.get_key().get_path();
		for (Map.Entry<String, PropertyValue> entry : entity.pc.prop_list.entrySet()) {
			String key = entry.getKey();
			PropertyValue pv = entry.getValue();
			Object value = entity.pc.get_property_value(pv);
			String s = "[" + key + " - " + value + "]";
			row[i++] = s;
		}
		
		return row;
	}
	
	/**
	 * Places each value of a raw record in its property's column, taken from the low bits of the
	 * pointer's flags. For a NameList those bits are a name id mapped to a position through
	 * TestHeader; for an IndexDataBuilder they are used as the position directly. Any other
	 * registry type gives null.
	 */
	private Object[] create_row(PageAccessor ctx, NameRegistry get_pnid, Record edata) throws IOException{
		
		NodePointer[] values = edata.pData;
		if( get_pnid instanceof NameList){	
			TestHeader h = new TestHeader(get_pnid);
			Object[] row = new Object[h.len];
			
			for (int i = 0; i < values.length; i++){
				PropertyValue pv = new PropertyValue();
				pv.set_offset(values[i]);
				int col = PackedFields.getLowBits(values[i].flags);
				Object col_z = h.header.get(new Long(col));
				// The header map has Integer keys, e.g. name id 7 stored at position 2 puts the
				// value in row[2]; an id not in the header gives null and the unboxing below
				// throws.
				Object value = h.header.get(new Integer(col));
				int col_index =  ((Integer)value).intValue();
				Object val = ctx.datastore.getValue(pv);
				row[col_index] = val;
			}
			return row;
		}else if( get_pnid instanceof IndexDataBuilder){	
			// Rows are as wide as the name list, so a column number at or past that width throws.
			Object[] row = new Object[get_pnid.listNames().length];
			
			for (int i = 0; i < values.length; i++){
				PropertyValue pv = new PropertyValue();
				pv.set_offset(values[i]);
				int col = PackedFields.getLowBits(values[i].flags);
				row[col] = "NULL";
				row[col] = ctx.datastore.getValue(pv);
			}
			return row;
		}
			
		return null;
	}
	
	/**
	 * Prints the records behind an index as a table: a header of property names, one row per key
	 * built by create_row from the record at the key's entity pointer, then the key count. Rows
	 * are gathered first and printed after the scan, so a failure part way prints only the stack
	 * trace, with no partial table.
	 */
	@SuppressWarnings("static-access")
	public void print_table(IndexQuery ksc, String name) {
		
		try{
			
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
				IndexContext idx_prop = ksc.store;
			IndexSetBase idx_accessor = new IndexSetBase(idx_prop);
			NameRegistry dll = idx_prop.propertyNames;
			
			// A NameList header comes from TestHeader, so its column order matches the positions
			// create_row uses.
			if( idx_prop.propertyNames instanceof NameList){	
				Object[] header1 = new TestHeader(idx_prop.propertyNames).sh;
				rows.add(header1);
			}else{
				Object[] header1 = dll.listNames();
				rows.add(header1);
			}
			int total_count = 0;
			
			KeyCursor it = ksc.scanAll();
			while (it.hasNext()){
				IdxKey secondary_key = (IdxKey) it.next();
				// This entity is loaded only to check that its key has a name id; the row is built
				// from the raw record instead.
				Entity entity_1 = idx_accessor.findEntity(secondary_key, ksc);
				
				Object o_name_id_1 = entity_1.get_key().get_name_id();
				if(o_name_id_1 ==null){
					throw new RuntimeException("(o_name_id_1 == null)");
				}
			
				Record edata = ksc.getPageSource().fetchBucket( secondary_key.ptr_entity);
				
				Object[] row = create_row (ksc.getPageSource(), idx_prop.propertyNames, edata); 
				rows.add(row);	
			
				total_count++;
			}
			System.out.println("------------- " + name + " -----------------");
			for (int i = 0; i < rows.size(); i++) {
				Object[] row = rows.get(i);
				System.out.println(array_to_string(row));
			}
			System.out.println("nkeys: " + total_count);
			System.out.println("-------------------------------------------------------");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Like Arrays.toString, but array elements are printed as their bytes: a row holding the bytes
	 * 1, 2 and the string a prints [[1, 2], a]. Any array element is cast to byte[], so an array
	 * of another type throws.
	 */
	public static String array_to_string(Object[] a) {
        if (a == null)
            return "null";
        int iMax = a.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no exit test; it returns after appending element iMax, which is at least 0
        // here.
        for (int i = 0; ; i++) {
        	String s = null;
        	// array elements are printed as byte arrays
        	if (a[i] != null && a[i].getClass().isArray()) {
        		byte[] z = (byte[]) a[i];
				s = Arrays.toString(z);
			}else{
				s = String.valueOf(a[i]);
			}
            b.append(s);
            
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }
	
	public void print_table(IndexSet ts_controller) throws IOException{
	}
	
	/**
	 * Prints every entity under a key index as a path followed by name and value strings.
	 * IOException is rethrown as QueryException.
	 */
	public void print_table_key(IndexQuery index, String kind) throws DatastoreException{
		try{
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			int n = 0;
			KeyCursor it = index.scanAll();
			while (it.hasNext()){
				IdxKey key = (IdxKey) it.next();
				index.loadKey(key);
				// a key table holds entities of several kinds: read each with the names of its kind
				NameList names = ds_controller.rootTable.loadTreeByName((String) key.kind);
				Entity e = index.store.entityLoader.loadEntity(key.ptr_entity, names);
				if(e.get_key().get_name_id() == null){
					throw new RuntimeException("(o_name_id_1 == null)");
				}
				rows.add(create_row(e));
				n++;
			}
			System.out.println("------------- " + kind + " -----------------");
			for (int i = 0; i < rows.size(); i++) {
				System.out.println(array_to_string(rows.get(i)));
			}
			System.out.println("nkeys: " + n);
			System.out.println("-------------------------------------------------------");
		}catch(IOException e){
			throw new QueryException(e);
		}
	}

	/**
	 * Each entity's NAME_ID is taken as a kind name and printed through print_kind, so the index
	 * must hold kind entities; a non-String value fails the cast.
	 */
	public void print_tables(IndexQuery ksc) throws QueryException {
		
		try{
			
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
				IndexContext idx_prop = ksc.store;
			IndexSetBase idx_accessor = new IndexSetBase(idx_prop);
			
			Object[] header1 = ksc.store.propertyNames.listNames();
			rows.add(header1);
			
			KeyCursor it = ksc.scanAll();
			
			while (it.hasNext()){
				IdxKey secondary_key = (IdxKey) it.next();

				Entity entity = idx_accessor.findEntity(secondary_key, ksc);
				
				print_kind((String) entity.get_property("NAME_ID")); 
			}
		
		}catch(DatastoreException e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Prints the index table through its default and key indices, then every index set it lists,
	 * then each id and name from get_kind_key_map in HashMap order, which is unspecified.
	 */
	public void print_index_table() {
		
		Map<String, Long> kind_key_map = get_kind_key_map();
		IndexQuery idx_id = ds_controller.indexStore.store.indexSet.getDefault();
		print_table(idx_id,"INDEX_TABLE index_set_id");
		
		IndexQuery idx_pointer = ds_controller.indexStore.getKeyIndex();
		print_table(idx_pointer,"INDEX_TABLE composite");
		
		print_index_set(ds_controller.indexStore);
		

		Set<Map.Entry<String, Long>> k = kind_key_map.entrySet();
		for (Map.Entry<String, Long> entry : k) {
			System.out.println(entry.getValue() +" - " + entry.getKey());
		}

	
	}

	/**
	 * Prints the key store through its default index and its name tree.
	 */
	public void print_index_8b() {
		
		IndexQuery idx_id = ds_controller.keyStore.store.indexSet.getDefault();
		print_table(idx_id,"INDEX_8b id");
		
		IndexQuery idx_name = ds_controller.keyStore.getNameTree();
		print_table(idx_name,"INDEX_8b name");
	}
	
	private Entity create_copy(Entity entity) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method get_value() in the type PropertyValue is not applicable for the arguments (EntityStore)\n");
	}
	
	/**
	 * Maps name ids to column positions for a NameList, with the listNames order as the column
	 * order.
	 */
	public static class TestHeader {
		public String[] sh;
		/**
		 * Keys are name ids widened from short to int, values their index in sh; e.g. sh {a, b}
		 * with ids 5 and 9 gives {5=0, 9=1}.
		 */
		private Map<Integer, Integer> header = new HashMap<Integer, Integer>();
		int len = 0;
		
		public TestHeader(NameRegistry get_pnid) {
			this.sh = get_pnid.listNames();
			this.len = sh.length;
			for (int j = 0; j < sh.length; j++) {
				short name_id = get_pnid.lookupId(sh[j]);
				header.put(((int) name_id), j);
			}
		}
	}
}
