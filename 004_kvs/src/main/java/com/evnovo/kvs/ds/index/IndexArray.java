/*
 * Mutable holder for an IndexSet's queries, filled by a builder after construction.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.cursor.IndexQuery;

public class IndexArray
{
  public IndexQuery[] indexes;
}
