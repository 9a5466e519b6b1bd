/*
 * Checks that flushing the offline log leaves per-index key counts unchanged. It prints the kind,
 * key and index tables and records index statistics into map_before_flush. It then runs
 * Offline.flush_rvlog and records the statistics again into map_after_flush. compare throws if the
 * two snapshots differ.
 */
package com.evnovo.kvs.store.tools;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.store.print.Test_16_print;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Index_check_FLUSH {

  Test_16_print print;
  Map<Long, index_check.IdxStat> map_before_flush = new TreeMap<Long, index_check.IdxStat>();
  Map<Long, index_check.IdxStat> map_after_flush = new TreeMap<Long, index_check.IdxStat>();
  
  public void check_FLUSH(Datastore2 ctrl){
    
    print = new Test_16_print(ctrl);
    print.print_kind_table();
    print.print_key_table();
    
    Map m_kind_key = print.get_kind_key_map();
    print.print_table(ctrl.indexStore.store.indexSet.getDefault(), "INDEX_TABLE");
    
    Iterator it = m_kind_key.entrySet().iterator();
    
    Map.Entry e;
    while(it.hasNext()){
      e =  (Map.Entry) it.next();
      System.out.println(e.getValue()+" - "+(String)e.getKey());
    }
    
    // A fresh index_check is made for each snapshot; only the second test result is kept and
    // printed as the Error value.
    index_check c;
    boolean e2 = true;
    System.out.println("------------check index table ancestors --------");
    c = new index_check();
    c.check_index_table(ctrl, map_before_flush);
    System.out.println("------------check index table IDX CNT --------");
    c.test(map_before_flush);
    
    Offline offline = new Offline();
    offline.flush_rvlog(ctrl);
    
    System.out.println("------------check index table ancestors --------");
    c = new index_check();
    c.check_index_table(ctrl, map_after_flush);
    System.out.println("------------check index table AFTER FLUSH IDX CNT --------");
    e2 = c.test(map_after_flush);
    
    compare();
    System.out.println("Error: "+e2);
  }
  
  /**
   * Requires equal map sizes and element-wise equal idx_cnt arrays, looking each after-entry up by
   * is_id. An is_id missing after the flush gives a null s2 and a NullPointerException. Sums are
   * totals over all sets, e.g. counts {3,5} and {2} give 10, and print only if no mismatch threw.
   */
  public void compare(){
    
    long t1_sum = 0;
    long t2_sum = 0;
    if(map_before_flush.size() != map_after_flush.size()){
      throw new RuntimeException(" not equal");
    }
    Iterator<Map.Entry<Long, index_check.IdxStat>> it = map_before_flush.entrySet().iterator();
    while(it.hasNext()){
      Map.Entry<Long, index_check.IdxStat> e = it.next();
      index_check.IdxStat s1 = e.getValue();
      index_check.IdxStat s2 = map_after_flush.get(s1.is_id);
      for(int i=0;i<s1.idx_cnt.length;i++){
        t1_sum = t1_sum + s1.idx_cnt[i]; 
      }
      for(int i=0;i<s2.idx_cnt.length;i++){
        t2_sum = t2_sum + s2.idx_cnt[i]; 
      }
      
      if(!Arrays.equals(s1.idx_cnt, s2.idx_cnt)){
        throw new RuntimeException(" not equal");
      }
    }
    System.out.println("t1_sum: "+t1_sum);
    System.out.println("t2_sum: "+t2_sum);
  }
  
  /**
   * Orders statistics by kind; check_FLUSH and compare do not use it.
   */
  private static class Comp implements Comparator<index_check.IdxStat> {
    
    @Override
    public int compare(index_check.IdxStat o1, index_check.IdxStat o2) {
      return o1.kind.compareTo(o2.kind);
    }
    
  }
}
