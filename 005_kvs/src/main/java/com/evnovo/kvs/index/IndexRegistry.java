/*
 * Keeps an in-memory map from kind name to IndexEntry, each pairing a kind with an id from the
 * store's counter and its parsed index definition. The constructor reads indexes.xml from the
 * datastore path and rewrites every definition's property list with prepareDescriptors. It then
 * registers one entry per definition. getOrCreate later adds entries for kinds that the file does
 * not name. createKeyEntity draws from the same counter to build entities with the KEY_STR, KEY_ID
 * and INDEX_ID properties that KeyTable indexes.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.IndexXmlFile.IndexDef;
import com.evnovo.kvs.datastore.IndexXmlFile.PropertyDef;
import com.evnovo.kvs.index.meta.KeyRecord;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class IndexRegistry {
   /**
    * Keyed by kind; a later definition with the same kind replaces the earlier entry, and
    * getOrCreate reuses an existing one.
    */
   private HashMap<Object, IndexRegistry.IndexEntry> indexesByName;
   Datastore2                                store;
   
   public IndexRegistry(final Datastore2 store) throws IOException
   {
      this.store = store;
      this.indexesByName = new HashMap();
      this.loadIndexes();
   }
   
   private void loadIndexes() throws IOException
   {
      // The path is joined without a separator, so datastorePath must already end with one for the
      // file to be found.
      String filename = String.valueOf(this.store.datastorePath) + "indexes.xml";
      IndexDef[] indexes;
      prepareDescriptors(indexes = this.store.indexDocument.parseIndexes(filename));
      for (int x = 0; x < indexes.length; ++x) {
         String kind = indexes[x].kind;
         // Ids are drawn in file order, one per definition, so the id a kind gets depends on where
         // it appears in indexes.xml.
         long index_kid = this.store.counter.next();
         IndexRegistry.IndexEntry rec1 = new IndexRegistry.IndexEntry(kind, Long.valueOf(index_kid), indexes[x]);
         // rec1.name is the kind, so when two definitions share a kind only the later one stays in
         // the map, though both consumed a counter value.
         this.indexesByName.put(rec1.name, rec1);
      }
   }
   
   // Adds a single-name property for every name used and a combined entry for multi-name properties.
   private static void prepareDescriptors(final IndexDef[] indexes) {
      int x = 0;
      while (x < indexes.length) {
         final IndexDef index = indexes[x];
         // Holds the rewritten properties of this one index; keying by name means a name that
         // appears in several properties keeps only the first PropertyDef built for it.
         final HashMap<Object, PropertyDef> nodes = new HashMap();
         final PropertyDef[] properties = index.properties;
         for (int y = 0; y < properties.length; ++y) {
            String[] names;
            PropertyDef prop;
            for (int names1 = (names = properties[y].names).length, z = 0; z < names1; ++z) {
               final String[] single_names = { names[z] };
               prop = new PropertyDef(single_names);
               if (nodes.get(names[z]) == null) {
                  nodes.put(names[z], prop);
               }
               // Order 2 marks a name split out of a multi-name property, and 1 marks a property
               // that had one name. It is set on prop even when an earlier entry was kept. For
               // example, with properties ["a"] then ["a","b"], "a" is stored with 1, and "b" is
               // stored with 2.
               prop.sortOrder = 2;
               if (names.length == 1) {
                  prop.sortOrder = 1;
               }
            }
            // A multi-name property keeps its own PropertyDef, with sort order 1, under a key
            // built by appending each name and a "|" separator, beside its single-name parts.
            if (names.length > 1) {
               String concatName = null;
               for (int i = 0; i < names.length; ++i) {
                  concatName = String.valueOf(concatName) + names[i] + "|";
               }
               properties[y].sortOrder = 1;
               nodes.put(concatName, properties[y]);
            }
         }
         // The array is filled in HashMap iteration order, which is unspecified, so the resulting
         // property order need not match the file.
         final PropertyDef[] props = new PropertyDef[nodes.size()];
         int prepared = 0;
         for (final Map.Entry<Object, PropertyDef> entry : nodes.entrySet()) {
            final PropertyDef prop = entry.getValue();
            props[prepared++] = prop;
         }
         index.properties = props;
         ++x;
      }
   }
   
   public final Entity createKeyEntity(final String keyStr) throws IOException {
      // KeyRecord leaves indexId at -1, so INDEX_ID is set to -1 in the returned entity; the
      // entity is only built here, not inserted into a table.
      final KeyRecord record = new KeyRecord(keyStr, this.store.counter.next());
      record.entity = new Entity(record.keyStr);
      record.entity.set_property("KEY_STR", record.keyStr);
      record.entity.set_property("KEY_ID", record.keyId);
      record.entity.set_property("INDEX_ID", record.indexId);
      return record.entity;
   }
   
   public final IndexEntry getOrCreate(final String kind) throws IOException {
      IndexEntry entry;
      // A miss registers the kind with no properties and the document's auto-index flag, consuming
      // one counter value; a hit returns the stored entry and leaves the counter alone.
      if ((entry = this.indexesByName.get(kind)) == null) {
         final IndexDef index = new IndexDef();
         index.kind = kind;
         index.properties = new PropertyDef[0];
         index.auto = this.store.indexDocument.autoIndex;
         entry = new IndexRegistry.IndexEntry(kind, Long.valueOf(this.store.counter.next()), index);
         this.indexesByName.put(kind, entry);
      }
      return entry;
   }
   
   /**
    * Binds a kind name to its counter-assigned id and its IndexDef; all three fields are public
    * and mutable.
    */
   public static final class IndexEntry {
      public String      name;
      public Long        id;
      public IndexDef descriptor;

      public IndexEntry(final String name, final Long id, final IndexDef descr) {
          this.name = name;
          this.id = id;
          this.descriptor = descr;
      }
   }
}
