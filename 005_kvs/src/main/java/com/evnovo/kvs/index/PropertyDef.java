package com.evnovo.kvs.index;

/**
 * Definition of an indexed property tree, similar to a single column in a relational table; may also cover
 * several property names.
 * 
 */
public final class PropertyDef {

  /**
   * index -1 and treeId -1 mean unset.
   */
  public int index = -1;
    
  public String names[];
  
  public long treeId = -1L;
  public byte kind = -1;
  
  
  // decoded from the index record flags
  public int order = 11;
  public int count = 0;
  public int limit = 8;

  public int height = 0;
  public int slot = 0;

  public long rootId = -1L;
  
  
  public PropertyDef(int index, String[] names, long treeId, byte kind) {
    this.index = index;
    this.names = names;
    this.treeId = treeId;
    this.kind = kind;
    
    
  }

  /**
   * Search key for PropDefArray.indexOf. names stays null, so isSingleProperty and isMultiProperty
   * fail on such a def.
   */
  public PropertyDef(int position) {
    this.index = position;
  }

  /**
   * Empty names is rejected with a RuntimeException. Exactly one name counts as single, and more
   * than one as multi.
   */
  public final boolean isSingleProperty() {
    if (names.length == 0)
      throw new RuntimeException("(pnames.length == 0)");
    if (names.length == 1)
      return true;
    return false;
  }
  
  public final boolean isMultiProperty() {
    if (names.length == 0)
      throw new RuntimeException("(pnames.length == 0)");
    if (names.length > 1)
      return true;
    return false;
  }
  


}
