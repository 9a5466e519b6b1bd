/*
 * Index set that opens its indexes lazily through a PropertyIndexes accessor instead of holding a
 * built array. It supplies the accessor with the index type and the metadata id that form each
 * tree key.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.index.meta.IndexMeta;

public class TypedIndexSet extends IndexSetBase
{
  public static int counter = 0;
  public PropertyIndexes accessor;
  private byte indexType = (byte) 0xff;

  public TypedIndexSet(IndexContext context, byte indexType)
  {
    super(context);

    this.indexType = indexType;
    this.accessor = new PropertyIndexes(this);

    // This is checked after the accessor has been created; an empty column list throws.
    if (context.getIndexMeta().getIndexesLength() == 0)
    {
      throw new RuntimeException("(index_set.get_indexes_length() == 0)");
    }
  }

  public IndexMeta getIndexMeta()
  {
    return this.context.getIndexMeta();
  }

  public long getCounter()
  {
    return this.context.getIndexMeta().getId();
  }

  public byte getIndexType()
  {
    return this.indexType;
  }

  public void commitChanges()
  {
    // Every call throws a RuntimeException.
    throw new RuntimeException("commit_change_log");
  }

  private boolean isReady()
  {
    return true;
  }

}
