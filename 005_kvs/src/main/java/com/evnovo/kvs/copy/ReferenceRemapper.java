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

  public final long remap(FileHeader rec, IntMap remap) throws IOException
  {
    EntityCodec codec = targetStore.valueStore;
    if(rec.keyPtr!=-1) { rec.keyPtr = codec.writeValue(sourceStore.valueStore.readValue(rec.keyPtr).value); }
    if(rec.kindPtr!=-1) { rec.kindPtr = codec.writeValue(sourceStore.valueStore.readValue(rec.kindPtr).value); }
    if(rec.parentPtr!=-1) { rec.parentPtr = codec.writeValue(sourceStore.valueStore.readValue(rec.parentPtr).value); }

    for (int i = 0; i < rec.props.length; i++) {
      
      Object prop_value = sourceStore.valueStore.readValue(rec.props[i].offset).value;

      // a value given for this property replaces the stored one
      Object imp_value = remap.get(rec.props[i].key);
      if (imp_value != null) {
        prop_value = imp_value;
      }

      long t1 = codec.writeValue(prop_value);
      rec.props[i].offset = t1;
    }
    return codec.writeBlock(rec);
  }
}
