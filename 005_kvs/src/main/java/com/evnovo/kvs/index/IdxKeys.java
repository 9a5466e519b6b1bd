/*
 * Static helpers that build IdxKey values for index lookups. fromKey makes a three-part key from a
 * store Key, and the rest wrap a single string or long, either as ValueOffset or as PropertyValue,
 * matching the form each table's lookup expects.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.ValueOffset;

public final class IdxKeys {

  public static IdxKey fromKey(Key key) {
    // The third part stays null when the key has no parent, so a root key gives [name id, kind,
    // null]; otherwise it holds the parent's path.
    ValueOffset ancestor0 = null;
    ValueOffset [] ancestors = new ValueOffset[3];
    ancestors[0] = new ValueOffset(key.get_name_id());
    ancestors[1] = new ValueOffset(key.get_kind());
  
    String kp = null;
    if (key.get_parent() != null) {
      kp = key.get_parent().get_path();
      ancestor0 = new ValueOffset(kp);
    }
    ancestors[2] = ancestor0;
    return new IdxKey(ancestors);
  }

  private static IdxKey singleOffset(String name) {
    ValueOffset [] ofs = new ValueOffset[1];
    ofs[0] = new ValueOffset(name);
    return new IdxKey(ofs);
  }
  
  public static IdxKey forName(String name) {
    return singleOffset(name);
  }
  
  public static IdxKey forLookup(String lookup) {
    return singleOffset(lookup);
  }

  
  /**
   * This wraps the long in a ValueOffset, whereas forPropertyLong wraps it in a PropertyValue;
   * PropTreeTable.findByTreeId uses this form.
   */
  public static IdxKey forLong(long value) {
    Long idx = value;
    ValueOffset [] ofs = new ValueOffset[1];
    ofs[0] = new ValueOffset(new Long(idx.longValue()));
    return new IdxKey(ofs);
  }

  public static IdxKey forPropertyLong(long id) {
    PropertyValue [] ikeys = new PropertyValue[1];
    ikeys[0] = new PropertyValue(new Long(id));
    IdxKey idxKey = new IdxKey(ikeys);
    return idxKey;
  }

  public static IdxKey forPropertyName(String name) {
    PropertyValue [] ikeys = new PropertyValue[1];
    ikeys[0] = new PropertyValue(name);
    IdxKey idxKey = new IdxKey(ikeys);
    return idxKey;
  }

}
