package com.evnovo.kvs.index;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Array of property definitions looked up by tree id with a binary search, so the array is expected to be
 * sorted by id.
 * 
 */
public final class PropDefArray {

  private IdComparator idComparator = new IdComparator();
  public PropertyDef[] defs = null;

  /**
   * Orders definitions by index only; names and treeId play no part.
   */
  final class IdComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
      PropertyDef obj1 = (PropertyDef) o1;
      PropertyDef obj2 = (PropertyDef) o2;
      if (obj1.index > obj2.index)
        return 1;
      else if (obj1.index < obj2.index)
        return -1;
      return 0;
    }
  }

  public PropDefArray(PropertyDef[] props) {
    this.defs = props;
  }

  /**
   * defs must be sorted ascending by index, and with duplicates any match may be returned.
   * Example: for indexes [0, 1, 3], indexOf(3) returns 2 and indexOf(2) throws a RuntimeException.
   */
  public final int indexOf(int tree_id) {
    PropertyDef key = new PropertyDef(tree_id);
    int idx = -1;
    if ((idx = Arrays.binarySearch(defs, key, idComparator)) >= 0)
      return idx;
    throw new RuntimeException("idx not found, tree id not found: " + tree_id);
  }

  /**
   * tree_id is matched against PropertyDef.index, not treeId.
   */
  public final PropertyDef getDefAt(int tree_id) {
    int idx = indexOf(tree_id);
    return defs[idx];
  }

  public final long getTreeIdAt(int tree_id) {
    return getDefAt(tree_id).treeId;
  }

}
