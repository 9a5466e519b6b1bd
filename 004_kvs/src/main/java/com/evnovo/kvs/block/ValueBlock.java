/*
 * Block for TYPE_VALUE nodes. The 32-byte header holds the common fields, a short count, a
 * valueLen long and a next pointer, and BlockFactory places keys and then fixed-width values after
 * it.
 */
package com.evnovo.kvs.block;

import com.evnovo.kvs.codec.ByteStream;

public class ValueBlock extends Block {
  public short count;      //short
  public long valueLen = -1;
  public long ptrNext = -1;

  public ValueBlock(int blockSize) {
    super(blockSize);
  }
  public ValueBlock(byte[] data) {
    super(data);
  }
  
  @Override
  public void decode() {
    readFields();
  }
  @Override
  public void encode() {
    
  }
  
  public void writeFields() {
    ByteStream stream = ByteStream.wrap(data);
    stream.writeByte(type);
    stream.writeLong(seqNo);
    stream.writeInt(flags);

    stream.writeShort(count);
    stream.writeLong(valueLen);
    stream.writeLong(ptrNext);
  }

  /**
   * Reads in the order writeFields and createDataBlock write: byte, long, int, short, long, long.
   */
  public void readFields() {
    ByteStream stream = ByteStream.wrap(data);
    this.type = stream.readByte();
    this.seqNo = stream.readLong();
    this.flags = stream.readInt();
    this.count = stream.readShort(); 
    this.valueLen = stream.readLong(); 
    this.ptrNext = stream.readLong();
  }
}
