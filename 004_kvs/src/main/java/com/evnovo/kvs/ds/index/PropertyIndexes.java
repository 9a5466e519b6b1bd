/*
 * Opens the indexes of a TypedIndexSet on demand instead of holding them. Each call builds a new
 * TreeController with IndexBuilder, keyed by the set's index type, the metadata id and the
 * column's treeId, and moves it to its last entry. Callers find an index by property names and a
 * perm value, which IndexFinder matches against the metadata definitions. indexAt then maps the
 * definition position found to a column.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.index.meta.IndexFinder;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.TreeController;

import java.util.Arrays;

public class PropertyIndexes
{
  private TypedIndexSet indexSet;
  public IndexQuery index;

  public PropertyIndexes(TypedIndexSet indexSet)
  {
    this.indexSet = indexSet;
  }

  /**
   * Applies the same state rule as IndexContext.isIndexed, but reads the set's metadata.
   */
  public boolean isIndexed(int index)
  {
    IndexColumn col = this.indexSet.getIndexMeta().getColumn(index);
    byte state = col.state;

    if (state == 1 || state == 4)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public IndexQuery[] getIndexes()
  {
    int size = this.indexSet.getIndexMeta().getIndexesLength();
    IndexQuery[] idx = new IndexQuery[size];

    for (int i = 0; i < size; i++)
    {
      if (this.isIndexed(i))
      {
        idx[i] = this.openIndex(i);
      }
    }

    return idx;
  }

  /**
   * Opens column 0 directly. Unlike getIndexes, this skips the isIndexed check, and openIndex
   * rejects only state 1.
   */
  public IndexQuery getFirstIndex()
  {
    return this.openIndex(0);
  }

  public IndexQuery compositeIndex(String[] property_names, int perm)
  {
    IndexQuery index = null;

    IndexDataHolder meta = (IndexDataHolder) this.indexSet.getIndexMeta();
    short[] pnids = PropertyIds.namesToPnidArray(property_names, indexSet.context.propertyNames);
    // A null id array is treated as meaning that some name is unknown.
    if (pnids == null)
    {
      throw new RuntimeException("Property name not found, name: " + Arrays.toString(property_names));
    }
    // pos is a position in the definitions; indexAt turns it into the column number that openIndex
    // expects.
    int pos = IndexFinder.find(meta.getDefinitions(), pnids, perm);

    if (pos != -1)
    {
      int index_pos = meta.indexAt(pos);
      index = this.openIndex(index_pos);
    }
    else
    {
      throw new RuntimeException("Index not found, pnids: " + Arrays.toString(property_names) + ", perm: " + perm);
    }

    return index;
  }

  public IndexQuery propertyIndex(String name, int perm)
  {
    IndexQuery index = null;

    IndexDataHolder meta = (IndexDataHolder) this.indexSet.getIndexMeta();
    short pnid = this.indexSet.context.propertyNames.lookupId(name);

    // A -1 from lookupId is treated as an unknown name.
    if (pnid == -1)
    {
      throw new RuntimeException("Property name not found, name: " + name);
    }

    int pos = IndexFinder.find(meta.getDefinitions(), pnid, perm);

    if (pos != -1)
    {
      int index_pos = meta.indexAt(pos);
      index = this.openIndex(index_pos);
    }
    else
    {
      throw new RuntimeException("Index not found, name: " + name + ", perm: " + perm);
    }

    return index;
  }

  private IndexQuery openIndex(int i)
  {
    IndexColumn col = this.indexSet.getIndexMeta().getColumn(i);

    // State 1 is refused here, but state 4 is opened even though isIndexed reports it as not
    // maintained.
    if (col.state == 1)
    {
      throw new RuntimeException("Index state is EXCLUDED.");
    }

    ByteLongIntKey p = new ByteLongIntKey(this.indexSet.getIndexType(), this.indexSet.getCounter(), col.treeId);
    TreeController tree = IndexBuilder.build(this.indexSet.context, p, col);
    IndexQuery idx = new IndexQuery(this.indexSet.context, tree);

    // Every query opened here starts at the last entry, whereas the builders seek to the first.
    idx.seekLast();

    return idx;
  }
}
