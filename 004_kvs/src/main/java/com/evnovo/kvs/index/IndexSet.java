/*
 * Holds the index columns of one table and finds a column by its tree id. findEntry scans the
 * array linearly and returns null when no tree id matches, while indexOfTreeId uses binary search
 * and so relies on the array being sorted by ascending tree id; it prints every column and throws
 * when the id is absent. setValue and getValue read and write a column's root position through
 * findEntry.
 */
package com.evnovo.kvs.index;

import java.util.Arrays;
import java.util.Comparator;

public class IndexSet {
  private IdComparator idComparator = new IdComparator();

  public IndexColumn[] indexes = null;

  public IndexSet(IndexColumn[] indexes) {
    // Only the reference is stored, so anyone holding the same array sees changes made through
    // this set.
    this.indexes = indexes;
  }

  private void checkOrder() {
    // Throws on any tree id not strictly greater than the one before it: 0, 1 passes, but 1, 1 or
    // 2, 0 throws.
    long prevId = Long.MIN_VALUE;

    for (int i = 0; i < indexes.length; i++) {
      if (prevId >= indexes[i].treeId) {
        throw new RuntimeException("idx order");
      }
      prevId = indexes[i].treeId;
    }
  }

  public void setValue(int tree_id, long value) {
    IndexColumn ie = findEntry(tree_id);
    ie.rootPosition = value;
  }

  public long getValue(int tree_id) {
    IndexColumn ie = findEntry(tree_id);
    return ie.rootPosition;
  }

  public IndexColumn findEntry(int treeId) {
    IndexColumn ie = findById(treeId);
    return ie;
  }

  public int indexOfTreeId(int treeId) {
    // A probe column carrying only the tree id is enough, because the comparator looks at tree ids
    // alone.
    IndexColumn key = new IndexColumn(treeId);

    int index = Arrays.binarySearch(indexes, key, idComparator);

    if (index >= 0) {
      return index;
    } else {
      System.out.println("=====idx not found ======");
      for (int i = 0; i < indexes.length; i++) {
        indexes[i].print();
      }
      throw new RuntimeException("idx not found, tree id not found: " + treeId);
    }
  }

  public int getSize() {
    return indexes.length;
  }

  public IndexColumn entryAt(int no) {
    return indexes[no];
  }

  private IndexColumn findById(int treeId) {
    for (int i = 0; i < indexes.length; i++) {
      if (indexes[i].treeId == treeId) {
        return indexes[i];
      }
    }

    return null;
  }

  public void flushAll() {
    for (int i = 0; i < indexes.length; i++) {
      indexes[i].print();
    }
  }

  /**
   * Orders columns by tree id only; two columns with the same tree id compare as equal.
   */
  class IdComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return compareIds(  (IndexColumn) o1, (IndexColumn) o2  );
    }

    public int compareIds(IndexColumn oi1, IndexColumn oi2) {
      if (oi1.treeId > oi2.treeId) {
        return 1;
      } else if (oi1.treeId < oi2.treeId) {
        return -1;
      }

      return 0;
    }
  }

  private class IdOrderComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return compareIds(  (IndexColumn) o1, (IndexColumn) o2  );
    }

    public int compareIds(IndexColumn oi1, IndexColumn oi2) {
      if (oi1.treeId > oi2.treeId) {
        return 1;
      } else if (oi1.treeId < oi2.treeId) {
        return -1;
      }

      return 0;
    }
  }
}
