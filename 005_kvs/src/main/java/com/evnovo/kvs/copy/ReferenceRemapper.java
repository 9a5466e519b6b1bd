/*
 * Rewrites one entity record from a source bucket into a target bucket, with optional replacement
 * values per property, in the same way as OverrideRemapper. Referenced values are written again
 * into the target entity file. Their new offsets replace the old ones in rec, which is changed in
 * place, and the header block is written last.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.ds.file.FileHeader;

import java.io.IOException;

public final class ReferenceRemapper {

  private BucketContext sourceStore;
  private BucketContext targetStore;

  public ReferenceRemapper(final BucketContext sourceStore, final BucketContext targetStore)
  {
    this.sourceStore = sourceStore;
    this.targetStore = targetStore;
  }

  /**
   * Returns the target block offset, not a pointer; callers allocate the pointer. For example, an
   * entry with pageIndex 3 and remap.get(3) = 7L gets 7L written in place of its stored value.
   */
  public final long remap(FileHeader rec, IntMap remap) throws IOException
  {
    EntityCodec codec = targetStore.entityFile;
    if(rec.rootPage!=-1) { rec.rootPage = codec.writeValue(sourceStore.entityFile.readValue(rec.rootPage).value); }
    if(rec.freePage!=-1) { rec.freePage = codec.writeValue(sourceStore.entityFile.readValue(rec.freePage).value); }
    if(rec.length!=-1) { rec.length = codec.writeValue(sourceStore.entityFile.readValue(rec.length).value); }

    for (int i = 0; i < rec.entries.length; i++) {
      
      Object prop_value = sourceStore.entityFile.readValue(rec.entries[i].offset).value;

      // a value given for this property replaces the stored one
      Object imp_value = remap.get(rec.entries[i].pageIndex);
      if (imp_value != null) {
        prop_value = imp_value;
      }

      long t1 = codec.writeValue(prop_value);
      rec.entries[i].offset = t1;
    }
    return codec.writeBlock(rec);
  }
}
