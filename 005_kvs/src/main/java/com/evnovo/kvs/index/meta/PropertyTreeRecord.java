/*
 * Describes one property tree: its id, the property names it covers, a permutation value, a state
 * byte and a root, read from an entity or built from an id, names and state.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.store.Entity;

public final class PropertyTreeRecord
{
  public Entity entity;
  public int    treeId;
  public String[] propNames;
  public int    indexPerm;
  public byte   state;
  public long   indexRoot;
  {
    // This instance initializer runs before either constructor body and gives the numeric fields
    // -1 defaults.
    this.treeId = -1;
    this.indexPerm = -1;
    this.state = -1;
    this.indexRoot = -1L;
  }
  
  public PropertyTreeRecord(final Entity entity) throws DataStoreException
  {
    this.entity = entity;
    // PROP_TREE_ID and IDX_PERM must be Integers, STATE a Byte and IDX_ROOT a Long.
    this.treeId = (Integer) entity
        .get_property_value("PROP_TREE_ID");
    // PROP_NAMES is one string with the names separated by "|"; split takes a regex, so the bar is
    // escaped. "a|b" yields ["a", "b"], and trailing empty pieces are dropped.
    this.propNames = ((String) entity
        .get_property_value("PROP_NAMES")).split("\\|");
    this.indexPerm = (Integer) entity
        .get_property_value("IDX_PERM");
    this.state = (Byte) entity.get_property_value("STATE");
    this.indexRoot = ((Long) entity
        .get_property_value("IDX_ROOT")).longValue();
  }
  
  public PropertyTreeRecord(final int treeId, final String[] names, final byte state) {
    // These lines repeat the initializer's defaults, so indexPerm and indexRoot end at -1 and
    // entity stays null.
    this.treeId = -1;
    this.indexPerm = -1;
    this.state = -1;
    this.indexRoot = -1L;
    this.treeId = treeId;
    this.propNames = names;
    this.indexPerm = -1;
    this.state = state;
    this.indexRoot = -1;
  }
}
