/*
 * Dumps the internal index trees of a Datastore2 to standard output for inspection. Most entry
 * points pick an IndexCursor from a field of the controller and pass it to print_table.
 * print_table walks the cursor's keys, fetches each key's node from the bucket controller and
 * decodes it with create_row into a row aligned with the header row; array_to_string then formats
 * every row. print_names_set and print_index_set instead walk a root table, parse each record and
 * print the tree that record points to. Several methods catch exceptions and print the stack trace
 * instead of propagating.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.codec.ColumnIndex;
import com.evnovo.kvs.ds.codec.ColumnOffset;
import com.evnovo.kvs.ds.codec.Node;
import com.evnovo.kvs.ds.index.IndexContext;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index.IndexSetBase;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.index.ColumnHeader;
import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.NameIndex;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.TableIndex;
import com.evnovo.kvs.index.record.EntityMeta;
import com.evnovo.kvs.index.record.KindRow;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KSControllerEntity;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.test.stat.TreeStat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Test_16_print{

	/**
	 * Every printer reads its trees from fields of this controller.
	 */
	Datastore2 ds_controller;
	
	public Test_16_print(Datastore2 ds_controller) {
		super();
		this.ds_controller = ds_controller;
	}
	
	/**
	 * Unwraps the Datastore2 held by a Datastore facade.
	 */
	public Test_16_print(Datastore ds_controller){
		this.ds_controller = ds_controller.ds_controller;
	}
	
	public void print_names_set(){
		NameIndex index_table = ds_controller.rootTableDumper;
		print_names_set(index_table);
	}
	
	
	
	/**
	 * For each key in the name tree, parses the record as a KindRow and prints the TableIndex
	 * built from its kindId and tableId. The counter only serves to print "no entries" when the
	 * loop never ran.
	 */
	public void print_names_set(NameIndex index_table){
		KindRow ekt;
		try{
			SingleIndexHandler store = index_table.store;
			IndexCursor cursor = store.tree.getIndex();
			KeyCursor kcursor;
			int c = 0;
			
			
			kcursor = cursor.getKeys();
			while(kcursor.hasNext()){
			
				IdxKey key = (IdxKey)kcursor.next();
				
				// Positions the cursor on the key before the same cursor is handed to findByKey.
				cursor.seek(key);
				
				ekt = KindRow.parse(store.findByKey(key, cursor));
				
				print_table(new TableIndex(ds_controller,ekt.kindId, ekt.tableId).store.tree.getIndex(), 
						"NAMES_SET, ekt.kind_id: "+ekt.kindId);
				
				c++;
			}		
			
			if(c == 0){
				System.out.println("NAMES_SET, KindTable, no entries");
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void print_index_set(){
		IndexDirectory index_table = ds_controller.keyQuery;
		print_index_set(index_table);
	}
	
	
	/**
	 * Same walk as print_names_set, but each record is parsed as EntityMeta and opens an
	 * IndexTreeTable from indexSetId, entityTag and propertyTag.
	 */
	public void print_index_set(IndexDirectory index_table){
		EntityMeta ekt;
		try{
			SingleIndexHandler store = index_table.store;
			IndexCursor cursor = store.tree.getIndex();
			KeyCursor kcursor;
			int c = 0;
			
			
			kcursor = cursor.getKeys();
			while(kcursor.hasNext()){
			
				IdxKey key = (IdxKey)kcursor.next();
				
				cursor.seek(key);
				
				ekt = EntityMeta.parse(store.findByKey(key, cursor));
				
				print_table(new IndexTreeTable(ds_controller,ekt.indexSetId, ekt.entityTag, ekt.propertyTag).store.tree.getIndex(), "INDEX_SET, isr.index_set_id: "+ekt.indexSetId);
				c++;
			}		
			
			if(c == 0){
				System.out.println("INDEX_SET, IndexTable, no entries");
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//return {kind name -> table_id, key string -> key_id}
	public Map<String, Long> get_kind_key_map(){
		// Both tables go into one HashMap, so a key string equal to a kind name overwrites that
		// kind's table id. Any exception yields null.
		try {
			Map<String, Long> map = new HashMap();
			NameIndex index_table;
			
			index_table = ds_controller.rootTableDumper;
			
			IndexCursor c = index_table.getNameIndex();
			SingleIndexHandler store = index_table.store;
			
			Entity e;
			
			KeyCursor kcursor = c.getKeys();
			while(kcursor.hasNext()){
				e = store.findByKey((IdxKey)kcursor.next(), c);
				// Assumes NAME_ID holds a String and TBL_ID a Long; any other type raises
				// ClassCastException, which is caught below and makes the method return null.
				map.put((String)e.get_property("NAME_ID"), (Long)e.get_property("TBL_ID"));
			}
			
			c = ds_controller.statsReport.getNameIndex();
			store = ds_controller.statsReport.store;
			
			kcursor = c.getKeys();
			while(kcursor.hasNext()){
				e = store.findByKey((IdxKey)kcursor.next(), c);
				map.put((String)e.get_property("KEY_STR"), (Long)e.get_property("KEY_ID"));
			}
			
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each cursor from getIndexes is refreshed before its keys are counted with TreeStat; null
	 * slots are reported as excluded rather than skipped silently.
	 */
	public void print_indices(IndexSet ts_controller) throws DatastoreException, IOException{
		IndexCursor idx = null;
		
		IndexCursor[] indices = ts_controller.indexAccess.getIndexes();
		for(int k=0;k<indices.length;k++){
			System.out.println("=============================== print bp tree IDX================================");
			idx = indices[k];
			if(idx != null){
				idx.refresh();
				int c = new TreeStat((KSControllerEntity)(Object)idx).key_count((KSControllerEntity)(Object)idx);
				System.out.println("INDEX key count: "+c);
			}
			else System.out.println("INDEX is EXCLUDED");
		}
	}
	
	/**
	 * The bucket table is printed twice, once from its id tree and once from its name index.
	 */
	public void print_bucket_table(){
		print_table(ds_controller.entityAccess.bucketIndex.tree.getIndex(), "BUCKET id");
		print_table(ds_controller.entityAccess.getNameIndex(), "BUCKET name");
	}
	
	public void print_kind_table(){
		print_table(ds_controller.rootTableDumper.store.tree.getIndex(), "KIND name_id");
		print_table(ds_controller.rootTableDumper.getTblIndex(), "KIND table_id");
	}
	
	
	public void print_key_table(){
		print_table(ds_controller.statsReport.store.tree.getIndex(), "KEY_TABLE");
		print_table(ds_controller.statsReport.getTblIndex(), "KEY_TABLE");
	}
	
	/**
	 * Looks up the index set for this key string and kind, then prints its indices and its count
	 * tree, or "ts contr NULL" when none is found.
	 */
	public void print_kind_ancestro(String key_string, String kind) throws IOException, DatastoreException{
		IndexSet j1 = ds_controller.tsController.findIndexSet(key_string, kind);
		
		
		
		System.out.println("=============================== print bp tree 888================================");
		if(j1 != null){
			print_indices(j1);
			
			print_table(j1.indexAccess.getCount(), key_string+" - "+kind);	
	
		}
		else System.out.println("ts contr NULL");
	
		
		
	}
	
	/**
	 * Same as print_kind_ancestro, but the lookup uses the key string alone and the count tree
	 * goes to print_table_key.
	 */
	public void print_key(String key_string) throws IOException, DatastoreException{
		IndexSet j1 = ds_controller.tsController.findIndexSetByKey(key_string);
		
		
		
		System.out.println("=============================== tree print_key: "+key_string+" ===============================");
		if(j1 != null){
			print_indices(j1);
			print_table_key(j1.indexAccess.getCount(), key_string);	
	
		}
		else System.out.println("ts contr NULL");
	
		
		
	}
	
	/**
	 * Unlike print_kind_ancestro and print_key, this catches the lookup exceptions itself.
	 */
	public void print_kind(String kind){
		try {
			IndexSet j1 = ds_controller.tsController.findIndexSetByKind(kind);
			System.out.println("====== print bp tree ========, kind: "+kind);
			if(j1 != null){
				print_indices(j1);
				
				
				print_table(j1.indexAccess.getCount(), kind);	
		
			}
			else System.out.println("ts contr NULL");
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DatastoreException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Produces one header cell per position 0..size-1 of the IndexHeader.
	 */
	private Object[] create_header1(IndexHeader propertyMap){
		Object[] header = new Object[propertyMap.size()];
		for(int i=0;i<header.length;i++){
			header[i] = propertyMap.getName(i);
		}
		return header;
	}
	
	/**
	 * Cell 0 holds the key path, and each later cell holds one "[name - value]" string per
	 * property in the map's iteration order. The array is therefore one longer than the property
	 * count.
	 */
	private Object[] create_row(Entity entity) throws IOException, DatastoreException{
		int c = 1;
		Object[] row = new Object[entity.pc.prop_list.size()+1];
		row[0] = entity.get_key().get_path();
		for(Map.Entry<String, PropertyValue> entry : entity.pc.prop_list.entrySet()){
			String o = "["+entry.getKey()+" - "+entity.pc.get_property_value((PropertyValue)entry.getValue())+"]";
			row[c++] = o;
		}
		return row;
	}
	
	
	/**
	 * Each offset's decoded position is a column id for a NamedColumnHeader and is mapped through
	 * TestHeader to a slot. For example, with names {"a","b"} whose ids are 7 and 3, a value at id
	 * 3 lands in row[1]. For an IndexHeader the decoded position is used directly as the slot. Any
	 * other header type returns null.
	 */
	private Object[] create_row(BucketController ctx, ColumnHeader propertyMap, Node node) throws IOException{
		Object[] row = null;
		ColumnOffset[] offsets = node.offsets;
		
		
		if(propertyMap instanceof NamedColumnHeader){
			
			TestHeader th = new TestHeader(propertyMap);
			row = new Object[th.len];
		
			for(int i=0;i<offsets.length;i++){
				PropertyValue p = new PropertyValue();
				p.set_offset(offsets[i]);
				int k = ColumnIndex.toIndex(offsets[i].position);
				th.header.get(new Long(k));
				// An id absent from the header makes get return null, and unboxing it throws
				// NullPointerException.
				k = th.header.get(new Integer(k));
				row[k] = ctx.valueAccess.read(p);
			}
		}
		else if(propertyMap instanceof IndexHeader){
			row = new Object[propertyMap.getNames().length];
			for(int i=0;i<offsets.length;i++){
				PropertyValue p = new PropertyValue();
				p.set_offset(offsets[i]);
				int k = ColumnIndex.toIndex(offsets[i].position);
				row[k] = "NULL";
				// Slots that no offset points to stay null.
				row[k] = ctx.valueAccess.read(p);
			}
		}
	
		
		return row;
	}

	/**
	 * Row 0 is the header: TestHeader.sh for named headers, getNames otherwise. Each key must
	 * resolve through IndexSetBase.find to an entity with a non-null name id. Output starts only
	 * after the loop, so any exception prints just a stack trace and none of the table.
	 */
	public void print_table(IndexCursor ctx, String tag){
		try {
			ArrayList<Object[]> list = new ArrayList();
			IndexContext context = ctx.context;
			IndexSetBase table = new IndexSetBase(context);
			
			Node node;
			ColumnHeader propertyMap = ctx.context.propertyMap;
			if(propertyMap instanceof NamedColumnHeader){
				list.add(new TestHeader(context.propertyMap).sh);
			}
			else{
				list.add(propertyMap.getNames());
			}
			int rows = 0;
			KeyCursor c = ctx.getKeyCursor();
			while(c.hasNext()){
				
				IdxKey k = (IdxKey)c.next();
				
					if(table.find(k, ctx).get_key().get_name_id() == null){
						throw new RuntimeException("(o_name_id_1 == null)");
					}
				
				// The node is decoded against the same propertyMap that produced the header row,
				// which keeps the columns lined up.
				node = ctx.getBuckets().findNode(k.ptr_entity);
				list.add(create_row(ctx.getBuckets(), propertyMap, node));
				
				rows++;
			}
			System.out.println("------------- "+tag+" -----------------");
			for(int i=0;i<list.size();i++)
				System.out.println(array_to_string(list.get(i)));
			System.out.println("nkeys: "+rows);
			System.out.println("-------------------------------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Behaves like Arrays.toString, except that array elements are expanded instead of printed as
	 * references. For example, {"a", new byte[]{1,2}, null} gives "[a, [1, 2], null]". The cast
	 * assumes every array element is a byte[]; any other array type throws ClassCastException.
	 */
	public static String array_to_string(Object[] c){
		
		if (c == null)
            return "null";

        int iMax = c.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no condition and ends only through the return at i == iMax, which is
        // reached because the empty case returned earlier.
        for (int i = 0; ; i++) {
        	String _s = null;
        	//byte arrays are printed element by element
        	if((c[i] != null) && (c[i].getClass().isArray())){
        		_s = Arrays.toString((byte[])c[i]);
        	}
        	else{
        		_s = String.valueOf(c[i]);
        	}
            b.append(_s);
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
		
	}

	public void print_table(com.evnovo.kvs.ds.index.IndexController ctx) throws IOException{
	}
	
public void print_table_key(IndexCursor ctx, String tag) throws DatastoreException{
		throw new Error("Unresolved compilation problem: \n\tThe method get_kind() is undefined for the type IdxKey\n");
	}
	

	/**
	 * For each key, reads the NAME_ID property of the found entity and prints that kind's trees
	 * through print_kind.
	 */
	public void print_tables(IndexCursor  c) throws QueryException{
		try {
			ArrayList<Object[]> list = new ArrayList();
			IndexContext context = c.context;
			IndexSetBase table = new IndexSetBase(context);
			
			list.add(c.context.propertyMap.getNames());
			
			KeyCursor kc = c.getKeyCursor();
			while(kc.hasNext()){
				print_kind((String)table.find((IdxKey)kc.next(), c).get_property("NAME_ID"));
			}
			
		} catch (DatastoreException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * If get_kind_key_map returned null after an exception, the final loop throws
	 * NullPointerException.
	 */
	public void print_index_table(){		
		//get table names
		Map<String, Long> info = get_kind_key_map();
		
		//section index store
		print_table(ds_controller.keyQuery.store.tree.getIndex() , "INDEX_TABLE index_set_id");
		print_table(ds_controller.keyQuery.getKeyIdIndex(), "INDEX_TABLE composite");
		
		print_index_set(ds_controller.keyQuery);
		
		
		for(Map.Entry<String, Long> entry : info.entrySet()){
			System.out.println(entry.getValue()+" - "+entry.getKey());
		}
	}
	
	
	/**
	 * The storeHandler tree is printed by id and then by name.
	 */
	public void print_index_8b(){	
		print_table(ds_controller.storeHandler.store.tree.getIndex(), "INDEX_8b id");
		print_table(ds_controller.storeHandler.getIndex(), "INDEX_8b name");
	}
	
	private Entity create_copy(Entity entity) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method get_value() in the type PropertyValue is not applicable for the arguments (EntityStore)\n");
	}
	
	
	/**
	 * Maps each column id, taken from getColumnId, to that column's position in getNames. If two
	 * names share an id, the later position wins. sh supplies the header row and len the row
	 * width.
	 */
	public static class TestHeader{
		//column id -> column position
		private Map<Integer, Integer> header;
		public String[] sh;
		int len = 0;
		
		public TestHeader(ColumnHeader propertyMap){
			this.header = new HashMap<Integer, Integer>();
			this.sh = propertyMap.getNames();
			this.len = sh.length;
			for(int i=0;i<sh.length;i++){
				int k = (int)propertyMap.getColumnId(sh[i]);
				header.put(k, i);
			}
		}
	}

	
}
