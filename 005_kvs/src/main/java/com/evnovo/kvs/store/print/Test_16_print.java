/*
 * Dumps the B+ tree indexes and catalog tables of a key-value datastore to standard output for
 * inspection. A Datastore2 controller supplies the tables (buckets, kinds, keys, index sets and
 * the index context), and each printer opens an IndexCursor on one of them. print_table and
 * print_table_key then scan the keys, look up or load each entity, and format one row per key
 * under a header of index set names. print_indices walks each index tree's leaf chain to count
 * keys. Most methods catch checked exceptions and print the stack trace, so output can stop
 * partway while the call still returns normally.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.cursor.TreePrinter;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.QueryException;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.file.PageEntry;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.ds.index.EntityLocator;
import com.evnovo.kvs.ds.index.ReadableIndex;
import com.evnovo.kvs.ds.index.SimpleIndex;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.index2.KeyIndex;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.stats2.TreeStats;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Test_16_print{
	
	/**
	 * Controller that every printer reads its tables from; each of the two constructors sets it.
	 */
	Datastore2 ds_controller;
	public Test_16_print(Datastore2 ds_controller) {
		this.ds_controller = ds_controller;
	}
	
	public Test_16_print(Datastore datsstore){
		// Takes the controller of an existing Datastore, so both objects read the same tables.
		this.ds_controller = datsstore.ds_controller;
	}
	

	public void print_index_set(){
		// Defaults to the ancestor table, whose records describe index sets.
		print_index_set(ds_controller.ancestorTable); 
	}
	
	/**
	 * For each record in the given table, rebuilds a PropTreeTable from the record's set id, root
	 * pointer tree id and root names, then prints that tree; an empty table prints only a notice.
	 */
	public void print_index_set(IndexSetTable index_table){
		PropTreeTable ptt; 

		try {
			IndexCursor cursor = index_table.tree.getCurrent();
			AbstractIndex index = index_table.tree;
			int n = 0;
			Cursor it = cursor.newScanCursor();
			
			while(it.hasNext()){
				IdxKey key = (IdxKey) it.next();
				// The scanned key is filled through the cursor before lookup receives it, matching
				// the order used in print_table_key.
				cursor.fillKey(key);
				Entity e = index.lookup(key, cursor);
				IndexSetRecord isr = new IndexSetRecord(e);
				ptt = new PropTreeTable(ds_controller, index_table.store, isr.indexSetId, isr.rootPtrTreeId,isr.rootPnames);
				
				print_table(ptt.tree.getCurrent(),"INDEX_SET, isr.index_set_id: "+isr.indexSetId);
				n++;
			}
			
			if(n == 0)
				System.out.println("INDEX_SET, IndexTable, no entries");
				
		} catch (IOException e) {
			e.printStackTrace();
		} catch (QueryException e) {
			e.printStackTrace();
		} catch (DataStoreException e) {
			e.printStackTrace();
		}
	}
	
	

	
	 /**
	  * Scans the kind name index and then the key string index into one map, so a key string equal
	  * to a kind name replaces that kind's entry: kind "A"->3 followed by key "A"->9 leaves
	  * "A"->9. Returns null when a query or datastore error is caught.
	  */
	 public Map<String, Long> get_kind_key_map(){
		 
		  try {
			   Map<String, Long> kmap = new HashMap<String, Long>();
			   IndexCursor cursor = ds_controller.kindTable.getNameIndex();
			   AbstractIndex index = ds_controller.kindTable.table;
			   Cursor it = cursor.newScanCursor();
			   while(it.hasNext()){
				 IdxKey key = (IdxKey) it.next();
				 Entity val = index.lookup(key, cursor);
				 // The casts assume NAME_ID holds a String and TBL_ID a Long; any other stored
				 // type throws ClassCastException.
				 kmap.put((String)val.get_property_value("NAME_ID"), (Long)val.get_property_value("TBL_ID"));
			   }
			   cursor = ds_controller.keyTable.getStrIndex();
			   index = ds_controller.keyTable.table;
			   it = cursor.newScanCursor();
			   while(it.hasNext()){
				    IdxKey key = (IdxKey) it.next();
				    Entity val = index.lookup(key, cursor);
				    kmap.put((String)val.get_property_value("KEY_STR"), (Long)val.get_property_value("KEY_ID"));
			   }
			   return kmap;
		  } catch (QueryException e) {
			  e.printStackTrace();
		  } catch (DataStoreException e) {
			  e.printStackTrace();
		  }
		  return null;
	 }
	
	
		/**
		 * For each index slot, prints the tree dump, then gathers the leaves and sums their key
		 * counts; a null slot is reported as excluded and skipped.
		 */
		public void print_indices(SimpleIndex ts_controller) throws DataStoreException, IOException{
			  /// print indices
			  IndexCursor[] indices = ts_controller.access.getIndexes();
			  for(int i=0;i<indices.length;i++){
				  System.out.println("=============================== print bp tree IDX================================");
				  if(indices[i] != null){
					  
					  IndexCursor tcursor = indices[i];
					  TreePrinter p = new TreePrinter(tcursor);

					  String str = p.dump(); 
					  System.out.println(str);

					  new TreeStats(indices[i]);
					  
					  IndexCursor cursor = indices[i];
					  int keys_count = 0;
		        		
					  List<Node2> leafs = new ArrayList<Node2>();
		        		
					  System.out.println("==================LEAFS======================================");
		        		
					  System.out.println("ROOT KEYS: "+new TreePrinter(cursor).keysToString(cursor.getNode().keys));
		        		
		        		
		        		// With a branch root, leaves are gathered from firstLeaf by following each
		        		// leaf's next page number through the tree.
		        		if(!(cursor.getNode() instanceof LeafNode)){
			        		Node2 root = cursor.getNode();
			        		BranchNode br = (BranchNode) root;
			        		root.firstKey();
			        		root.lastKey();
			        		
							
			        		LeafNode child = br.firstLeaf();
			        		br.lastLeaf();
			        		while(child != null){
			        			leafs.add(child );
			        			// A negative next marks the last leaf in the chain, e.g. next = -1
			        			// ends the loop.
			        			if(child.next>=0){
			        				child = (LeafNode) cursor.tree.getNode(child.next); 
			        			}else{
			        				child = null;
			        			}
							}
		        		}else{
		        			System.out.println("ROOT IS LRAAF");
		        			leafs.add( cursor.getNode());
		        		}
					// Only leaf keys are summed, so branch separator keys are not counted: leaves
					// holding 4, 4 and 2 keys report 10.
					for(int a=0;a<leafs.size();a++){
		        			keys_count+= leafs.get(a).keys.size();
		        		} 
		        		System.out.println("INDEX key count: "+keys_count);
				  }else{
					  System.out.println("INDEX is EXCLUDED");
				  }
			  }
		}
		

		/**
		 * Prints the entity table twice: in id tree order and in bucket name index order.
		 */
		public void print_bucket_table(){
			print_table(ds_controller.entityTable.tree.getCurrent(),"BUCKET id");	
			print_table(ds_controller.entityTable.getBnIndex(),"BUCKET name");
		}

		public void print_kind_table(){
			print_table(ds_controller.kindTable.table.getCurrent(),"KIND name_id");	
			print_table(ds_controller.kindTable.getTblIndex(),"KIND table_id");
		}
	

		public void print_key_table(){
			print_table(ds_controller.keyTable.table.getCurrent(),"KEY_TABLE");	
			print_table(ds_controller.keyTable.getIdIndex(),"KEY_TABLE");
		}
		
		/**
		 * Opens the cursor for this key and kind pair, prints its index trees, then prints rows
		 * through the first index.
		 */
		public void print_kind_ancestro(String key_string, String kind) throws IOException, DataStoreException{
			SimpleIndex ts_controller = ds_controller.pageTable.openKeyKindCursor(key_string, kind);
			System.out.println("=============================== print bp tree 888================================");
			print_indices(ts_controller);
			print_table(ts_controller.access.getFirst(),((key_string+" - "+kind))); 
		}

		
		/**
		 * A null cursor means no key of that name was found and only a notice is printed;
		 * otherwise rows come from fully decoded entities via print_table_key.
		 */
		public void print_key(String key_string) throws IOException, DataStoreException{
			SimpleIndex ts_controller = ds_controller.pageTable.openKeyCursorByName(key_string);
			System.out.println("=============================== tree " +"print_key: "+key_string+" ===============================");
			
			if(ts_controller != null){
				print_indices(ts_controller);
				print_table_key(ts_controller.access.getFirst(),key_string); 
			}else{
				System.out.println("ts contr NULL");
			}
		}
		

		/**
		 * Same flow as print_key for a kind name, but rows are built from raw page entries by
		 * print_table, and errors are caught here.
		 */
		public void print_kind(String kind){
			try {
				SimpleIndex ts_controller = ds_controller.pageTable.openKindCursorByName(kind);
				System.out.println("====== print bp tree ========, kind: "+kind);
				if(ts_controller != null){
					print_indices(ts_controller);
					print_table(ts_controller.access.getFirst(),kind);
				}else{
					System.out.println("ts contr NULL");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DataStoreException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The header row is the index set's names in position order.
		 */
		private Object[] create_header(KeyIndex index_set) {
			Object[] header = new Object[index_set.nameCount()];
			for(int a=0;a<header.length;a++){
				header[a] = index_set.nameAt(a);
			}
			return header;
		}
		
	    /**
	     * The path goes first, then one "[name - value]" string per property in map iteration
	     * order, so the row length is the property count plus one.
	     */
	    private Object[] create_row(Entity e) throws IOException{
			Object[] row = new Object[e.prop_list.size()+1];
			row[0] =  e.get_key().get_path();
			int i=1;
			for (Map.Entry<String, PropertyValue> entry : e.prop_list.entrySet()) {
				String str = "["+entry.getKey()+" - "+entry.getValue().get_value()+"]";
				row[i++] = str;
			}
			return row;
		}
	    
	    /**
	     * Places each stored value in its column. For IndexSetData the entry's pageIndex is mapped
	     * through TestHeader to a column; otherwise pageIndex itself is the column and must be
	     * below nameCount. Columns without an entry stay null.
	     */
	    private Object[] create_row(BucketContext data_store_controller, KeyIndex index_set, FileHeader edata) throws IOException {
			PageEntry[] entries = edata.entries;
			Object[] row;
			PropertyValue value;
			if(index_set instanceof IndexSetData){
				IndexSetData im = (IndexSetData) index_set;
				TestHeader th = new TestHeader(im);
				row = new Object[th.len];
				for(int ij=0;ij<entries.length;ij++){
					value = new PropertyValue(data_store_controller.entityFile, entries[ij]);
					int idx_name_id = entries[ij].pageIndex;
					Long index_id_ = new Long(idx_name_id);
	
					th.header.get(index_id_);
					// Example: if indexOf gives the name at allNames position 2 the number 7, an
					// entry with pageIndex 7 fills row[2]; a pageIndex without a mapping returns
					// null, and unboxing it throws NullPointerException.
					row[th.header.get(new Integer(idx_name_id))] = value.get_value();
				}
			}else{		
	
				row = new Object[index_set.nameCount()];
				for(int ij=0;ij<entries.length;ij++){
					value = new PropertyValue(data_store_controller.entityFile, entries[ij]);
					int idx_name_id = entries[ij].pageIndex;
					row[idx_name_id] = "NULL";
					row[idx_name_id] = value.get_value();
				}
			}
			return row;
		}
	    
	  /**
	   * Adds the header row, then one row per key from a fresh cursor, then prints all rows and
	   * the key count. The looked-up entity only checks the name id; the row values come from the
	   * raw loaded FileHeader.
	   */
	  public void print_table(IndexCursor ksc, String name){
			try {
				
				ArrayList<Object[]> rows = new ArrayList<Object[]>();
				int n=0; 
				KeyIndex index_set = ksc.indexDescriptor.indexSet;
				ReadableIndex indexDescr = (ReadableIndex) ksc.indexDescriptor;
				if(index_set instanceof IndexSetData){
					IndexSetData im = (IndexSetData) index_set;
					TestHeader th = new TestHeader(im);
					rows.add(th.sh);
				}else{
					rows.add( create_header(index_set));
				}
				Cursor it = ksc.newCursor();
				while(it.hasNext()){
					IdxKey key = (IdxKey) it.next();
					Entity _e = indexDescr.lookup(key, ksc);
					Object o_name_id = _e.get_key().get_name_id();
					// An entity without a name id aborts the whole print with an unchecked
					// exception that the catch blocks below do not handle.
					if(o_name_id == null){
						throw new RuntimeException ("(o_name_id_1 == null)");
					}
					FileHeader edata = ksc.getStore().loadEntity(key.ptr_entity);
					Object[] row = create_row(ksc.getStore(), indexDescr.indexSet, edata);
					
					rows.add(row);
					n++;
				}
				System.out.println("------------- "+name+" -----------------");
				for(int j=0;j<rows.size();j++){
					System.out.println(Arrays.toString(rows.get(j)));
				}
				System.out.println("nkeys: "+n);
				System.out.println("-------------------------------------------------------");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (QueryException e) {
				e.printStackTrace();
			} catch (DataStoreException e) {
				e.printStackTrace();
			}
		}
	  
	  
		/**
		 * Unlike print_table, resolves each key's kind to a table id and that table's index set,
		 * so each entity is decoded with its own kind's names and its rows show name-value pairs.
		 * An IOException is rethrown as QueryException.
		 */
		public void print_table_key(IndexCursor ksc, String name) throws  DataStoreException{
			try {
				ArrayList<Object[]> rows = new ArrayList<Object[]>();
				int n=0;
				KeyIndex index_set = ksc.indexDescriptor.indexSet;
				EntityLocator tt = new EntityLocator(ksc.getStore());
				if(index_set instanceof IndexSetData){
					IndexSetData im = (IndexSetData) index_set;
					TestHeader th = new TestHeader(im);
					rows.add(th.sh);
				}else{
					rows.add( create_header(index_set));
				}
				Cursor it = ksc.newCursor();
				System.out.println("it.has_next() :"+it.hasNext());
				while(it.hasNext()){
					IdxKey key = (IdxKey) it.next();
					ksc.fillKey(key);
					/// lookup kind of this entity
					String kind = (String) key.get_kind().get_value();
					// The indexId of the kind record is used as the table id when loading the
					// index set from the ancestor table.
					long table_id = ds_controller.kindTable.findRecord(kind).indexId;
					IndexSetData index_set_entity = ds_controller.ancestorTable.loadIndexes(table_id);
					
					Entity _e = tt.getEntity(key.ptr_entity, index_set_entity);
					Object o_name_id = _e.get_key().get_name_id();
					if(o_name_id == null){
						throw new RuntimeException ("(o_name_id_1 == null)");
					}
					ksc.getStore().loadEntity(key.ptr_entity);
					Object[] row = create_row(_e);
					rows.add(row);
					n++;
				}
				System.out.println("==================================================== print table "+name+" ======================================================================");
				System.out.println("nkeys :"+n);
				for(int j=0;j<rows.size();j++){
					System.out.println("--------------------------------------------");
					System.out.println(Arrays.toString(rows.get(j)));
					}
				System.out.println("===================================================================================================================");
			} catch (IOException e) {
				throw new QueryException(e.getMessage(), e.getCause());
			}
		}

	  
	/**
	 * Maps the number that indexOf returns for each name in an IndexSetData to that name's
	 * position in allNames; this gives the column order used when building rows.
	 */
	public static class TestHeader{
		private Map<Integer, Integer> header = new HashMap<Integer, Integer>();
		
		int len=0;
		public String[] sh;
		
		public TestHeader( IndexSetData im) throws IOException{
			sh = im.allNames();
			len = sh.length; 
			for(int i=0;i<sh.length;i++){
				int idx = im.indexOf(sh[i]);
				// If two names return the same indexOf number, the later position wins.
				header.put(idx, i);
			}
		}
	}

	
	/**
	 * Treats each entry of the given index as a kind record, reads its NAME_ID and prints that
	 * kind's table through print_kind.
	 */
	public void print_tables(IndexCursor ksc) throws QueryException{
		try {
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			AbstractIndex indexDescr = (AbstractIndex) ksc.indexDescriptor;
			Object[] row = create_header(ksc.indexDescriptor.indexSet);
			rows.add(row);
			Cursor it = ksc.newCursor();
			while(it.hasNext()){
				IdxKey key = (IdxKey) it.next();
				Entity _e = indexDescr.lookup(key, ksc);
				String kind_name = (String) _e.get_property_value("NAME_ID");
				print_kind(kind_name);
			}
		} catch (DataStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the key path, then each property as "[name - value]".
	 */
	public void print_entity(Entity e) throws IOException{
		String str = e.get_key().get_path();
		System.out.println("path: "+str);
		for (Map.Entry<String, PropertyValue> entry : e.get_properties().entrySet()) {
			String key = entry.getKey();
			PropertyValue value = entry.getValue();
			System.out.println("["+key+" - "+value.get_value()+"]");
		}
	}

	
	/**
	 * Builds the name map first, then prints the ancestor table by id and by kind index, then
	 * every index set, and finally each map entry as "id - name".
	 */
	public void print_index_table(){
		 Map<String, Long> key_kind_map = get_kind_key_map();
		 print_table(ds_controller.ancestorTable.tree.getCurrent(), "INDEX_TABLE index_set_id");
		 print_table(ds_controller.ancestorTable.getKindIndex(),"INDEX_TABLE composite");
		 print_index_set(ds_controller.ancestorTable);
		 
		 for(Map.Entry<String, Long> entry : key_kind_map.entrySet()){
			 System.out.println(entry.getValue()+" - "+entry.getKey());
		 }
	}
	
	/**
	 * Prints the index context in id tree order and in name index order.
	 */
	public void print_index_8b(){
		print_table(ds_controller.indexContext.tree.getCurrent(), "INDEX_8b id");
		print_table(ds_controller.indexContext.getNidIndex(), "INDEX_8b name");
	}
	
	public void print_table(AbstractIndex ts_controller) throws IOException{
		
	}
	
	
	/**
	 * Creates a new entity with the same kind, name id and parent, then sets each property from
	 * its value; the name id is cast to String, so any other name id type throws
	 * ClassCastException.
	 */
	public Entity create_copy(Entity e) throws IOException{
		Key key = e.get_key();
		Entity entity = new Entity(key.get_kind(), (String) key.get_name_id(), key.get_parent());
		
		for(Map.Entry<String, PropertyValue> entry: e.get_properties().entrySet()){
			String propName = entry.getKey();
			PropertyValue val = entry.getValue();
			entity.set_property(propName, val.get_value());
		}
		return entity;
	}
}
