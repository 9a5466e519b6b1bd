/*
 * Checks that flushing the rvlog leaves per-index key counts unchanged. check_FLUSH prints the
 * kind, key and index tables and gathers IdxStat records into map_before_flush with index_check.
 * It then runs Offline.flush_rvlog and gathers the records again into map_after_flush. compare
 * requires both maps to have the same size and each pair of entries to have equal idx_cnt arrays,
 * and throws RuntimeException on any difference.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.print.Test_16_print;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Index_check_FLUSH
{
	Test_16_print print; 
	/**
	 * Both maps are TreeMaps keyed by Long, filled by index_check.check_index_table and kept on
	 * the instance between calls.
	 */
	Map<Long, index_check.IdxStat> map_before_flush = new TreeMap<Long, index_check.IdxStat>();
	Map<Long, index_check.IdxStat> map_after_flush = new TreeMap<Long, index_check.IdxStat>();
	
	public void check_FLUSH(Datastore2 ds_controller) throws DataStoreException
	{
	    print = new Test_16_print(ds_controller);
	    print.print_kind_table();
	    print.print_key_table();
	      
	    Map mk = print.get_kind_key_map();
	    IndexCursor ksc = ds_controller.ancestorTable.tree.getCurrent();
	    print.print_table(ksc, "INDEX_TABLE");
	   
	    for (Map.Entry<String, Long> k : ((Set<Map.Entry<String, Long>>)mk.entrySet()) ) 
	    {
	      System.out.println(k.getValue() + " - " + k.getKey());
	    }
	
	    System.out.println("------------check index table ancestors --------");
		   
	    index_check ic = new index_check();
	    ic.check_index_table(ds_controller, map_before_flush);
		   
	    System.out.println("------------check index table IDX CNT --------");
		   
	    boolean b = ic.test(map_before_flush);  
		   
	    Offline o =  new Offline();
	    o.flush_rvlog(ds_controller);
	    
	    System.out.println("------------check index table ancestors --------");
		   
	    index_check ic1 = new index_check();
	    ic1.check_index_table(ds_controller, map_after_flush);
		   
	    System.out.println("------------check index table AFTER FLUSH IDX CNT --------");
	   
	    boolean b1 = ic1.test(map_after_flush);  

	    compare();
	    
	    System.out.println("Error: " + b1);
	}	
	
	 public void compare()
	 {
		 long t1 = 0;
		 long t2 = 0;
		 
	     if (map_before_flush.size() != map_after_flush.size())
	     {
	       throw new RuntimeException(" not equal");
	     }
	     
	      // Each before entry is matched to an after entry through its is_id field, not through
	      // the map key.
	      Iterator<Map.Entry<Long, index_check.IdxStat>> it = map_before_flush.entrySet().iterator();
	      while (it.hasNext())
	      {
	        Map.Entry<Long, index_check.IdxStat> entry = it.next();
	        index_check.IdxStat ida = (index_check.IdxStat)entry.getValue();
	        index_check.IdxStat idb = map_after_flush.get(ida.is_id);

	        // t1 and t2 total idx_cnt over all entries before and after the flush and are only
	        // printed. For example, counts {3,4} and {5} give 12. Arrays.equals needs equal length
	        // and equal values in the same order, so {3,4} against {4,3} throws even though both
	        // sum to 7.
	        for (int i = 0; i < ida.idx_cnt.length; i++)
	        {
	           t1 = t1 + ida.idx_cnt[i];
	        }
	        for (int i = 0; i < idb.idx_cnt.length; i++)
	        {
	           t2 = t2 + idb.idx_cnt[i];
	        }
	         if (Arrays.equals(ida.idx_cnt, idb.idx_cnt) == false)
	         {
	           throw new RuntimeException(" not equal");
	         }
	   }
	      System.out.println("t1_sum: " + t1);
	      System.out.println("t2_sum: " + t2);
	 }
	 
	 private static class Comp implements Comparator<index_check.IdxStat>
	   {
	     @Override
	     public int compare(index_check.IdxStat o1, index_check.IdxStat o2)
	     {
	       return o1.kind.compareTo(o2.kind);
	     }
	   }
}
