/*
 * Turns a cursor of index keys into loaded entities. Each next call takes the key's entity pointer
 * and loads the entity through the query's IndexContext. When the context is flagged changed,
 * property names come from a per-kind list that is looked up once and cached here; otherwise they
 * come from the context's propertyNames.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexContext;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import java.util.NoSuchElementException;
import com.evnovo.kvs.store.Entity;

import java.util.HashMap;

public class QueryIterator {

	private KeyCursor key_it;

	/**
	 * Maps kind name to property-name list; it fills lazily and is never cleared, so entries last
	 * as long as the iterator.
	 */
	private HashMap<String, NameList> kind_cache = new HashMap<String, NameList>();
	

  public QueryIterator(KeyCursor key_it) {
    this.key_it = key_it;
  }

	public boolean has_next() {
		return key_it.hasNext();
	}

	public Entity next() throws QueryException {
    try{
      IdxKey idxkey = null;
      idxkey = (IdxKey)key_it.next();
      IndexQuery ksc = key_it.getQuery();
      IndexContext ctx = ksc.store;
      Datastore2 ds = ctx.getStore();
      if (idxkey == null) {
        throw new NoSuchElementException("k == null");
      }
      // Pointers of -1 or 0 are rejected before any load; these errors, like every exception in
      // this method, reach the caller wrapped in QueryException.
      if(idxkey.ptr_entity == -1){
        throw new RuntimeException("(k.ptr_entity == -1)");
      }
      if(idxkey.ptr_entity == 0){
        throw new RuntimeException("(k.ptr_entity == 0)");
      }
      Entity o = null;
      if(ctx.changed){
        NameList name_list = null;
        ksc.loadKey(idxkey);
        String kind = (String)idxkey.kind;
        long kind_id = ds.rootTable.getTableIdByName(kind) ;
        Object data_row = null;
        // property names are cached per kind
        name_list = kind_cache.get(kind);
        if(name_list == null) {
          name_list = ds.rootTable.loadTreeByName(kind);
          kind_cache.put(kind, name_list);
        }

        o = ctx.entityLoader.loadEntity(idxkey.ptr_entity, name_list);
        if(o.get_key().get_name_id() == null){
          throw new RuntimeException("(o_name_id_1 == null)");
        }
      }else{
        o = ctx.entityLoader.loadEntity(idxkey.ptr_entity, ctx.propertyNames) ;

      }
      return o;
		} catch (Exception e){
			throw new QueryException(e);
		}
	}

}
