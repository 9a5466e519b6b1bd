/*
 * Base for fixed-size storage blocks. Each one keeps its raw byte array together with header
 * fields, and each subclass maps those fields onto the bytes in decode and, where implemented,
 * encode. The type code is the first byte, and BlockFactory.parseBlock uses it to choose the
 * subclass.
 */
package com.evnovo.kvs.block;

public abstract class Block {
  /**
   * The header sizes include padding. Type, seqNo, flags and a short use 15 of the 24 bytes, and
   * two more longs bring the total to 31 of 32.
   */
  public static final int HEADER_SIZE_DATA = 24; 
  public static final int HEADER_SIZE_NODE = 32; 
  public static int HEADER_SIZE_VALUE = 32;
  
  private static final int TYPE_RESERVED_11 = 11;
  public static final int TYPE_NODE_DATA = 50;

  public static final int TYPE_NODE_LEAF = 51;

  public static final int TYPE_DATA = 55;
  public static final int TYPE_VALUE = 56;

  public static final int TYPE_FREE = 60;
  public static final int TYPE_INDEX = 61;
  public static final int TYPE_META = 62;
  
  public static final int TYPE_RESERVED_65 = 65;
  
  public static final byte TYPE_RESERVED_75 = 75;
  public static final byte TYPE_RESERVED_76 = 76;
  public static final byte TYPE_RESERVED_80 = 80;
  public static final byte TYPE_RESERVED_81 = 81;

  public static final byte TYPE_NONE = 0;

  public byte[] data;
  public byte type;
  public long seqNo = -1;
  public int flags;
  
  public Block(int size) {
    data = new byte[size];
  }
  public Block(byte[] data) {
    this.data = data;
  }
  abstract public void encode();
  abstract public void decode();
  
}
