/*
 * Builds the IdxKey values the tables use to look rows up in their trees. Two key shapes are
 * produced: one from an id or name plus kind and parent path, and one from an array of
 * PropertyValue entries. Several factories build the same shape under different names, and which
 * one a caller picks decides the shape its lookup uses.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;

public class IndexKeys {
  public static IdxKey fromEntity(Entity entity) {
    return fromKey(entity.get_key());
  }

  /**
   * The parent's path is included only when the key has a parent; otherwise the third part stays
   * null.
   */
  public static IdxKey fromKey(Key key) {
    Object id = key.get_name_id();
    String kind = key.get_kind();
    String parent = null;
    if (key.get_parent() != null) {
      parent = key.get_parent().get_path();
    }

    IdxKey ik = new IdxKey(id, kind, parent);
    return ik;
  }

  private static IdxKey keyFromKey(Key key) {
    IdxKey ik = fromKey(key);
    return ik;
  }

  private static IdxKey nameKeyOnly(String name) {
    IdxKey ik = new IdxKey(name, null, null);
    return ik;
  }

  private static IdxKey idKeyFromLong(Long id) {
    // longValue throws a NullPointerException for a null id.
    IdxKey ik = new IdxKey(new Long(id.longValue()), null, null);
    return ik;
  }

  public static IdxKey fromId(Long id) {
    return idKeyFromLong(id);
  }

  public static IdxKey fromName(String name) {
    PropertyValue[] values = {new PropertyValue(name)};
    return new IdxKey(values);
  }

  public static IdxKey fromNameOnly(String name) {
    return nameKeyOnly(name);
  }

  public static IdxKey fromIdValue(Long id) {
    PropertyValue[] values = {new PropertyValue(new Long(id.longValue()))};
    return new IdxKey(values);
  }

  public static IdxKey nameOnlyKey(String name) {
    return nameKeyOnly(name);
  }

  // single-value idx key from a primitive long
  public static IdxKey fromPrimitiveId(long id) {
    PropertyValue[] values = {new PropertyValue(new Long(id))};
    return new IdxKey(values);
  }

  // fromTriple — composite idx key: (long, long, byte)
  public static IdxKey fromTriple(long a, long b, byte c) {
    // Values are kept in the order a, b, c, which must match the order of the tree's columns, e.g.
    // KEY_ID, KIND_ID, IDX_TYPE for the index-set key tree.
    PropertyValue[] values = {
      new PropertyValue(new Long(a)),
      new PropertyValue(new Long(b)),
      new PropertyValue(new Byte(c))
    };
    return new IdxKey(values);
  }

  // plain id key via boxed Long
  public static IdxKey fromPrimitiveIdAlt(long id) {
    // Unlike fromPrimitiveIdKey, this yields the id-kind-parent shape with null kind and parent.
    Long boxed = Long.valueOf(id);
    return idKeyFromLong(boxed);
  }

  public static IdxKey fromPrimitiveIdKey(long id) {
    // Builds the same single-value key as fromPrimitiveId.
    PropertyValue[] values = {new PropertyValue(new Long(id))};
    return new IdxKey(values);
  }

  public static IdxKey fromNameValue(String name) {
    // Builds the same single-value key as fromName.
    PropertyValue[] values = {new PropertyValue(name)};
    return new IdxKey(values);
  }
}
