/*
 * Block whose 32-byte header carries a short, a value-length long and a next pointer in addition
 * to the common fields. decode reads them back from the array.
 */
package com.evnovo.kvs.block;

import com.evnovo.kvs.codec.ByteStream;

public class DataBlock extends Block {
  public short keyLen;      //short
  public long valueLen = -1;
  public long ptrNext = -1;

  public DataBlock(int capacity) {
    super(capacity);
  }
  public DataBlock(byte[] data) {
    super(data);
  }
  
  @Override
  public void decode() {
    readFields();
  }
  @Override
  public void encode() {
    
  }
  
  private void writeFields() {
    ByteStream stream = ByteStream.wrap(data);
    stream.writeByte(type);
    stream.writeLong(seqNo);
    stream.writeInt(flags);

    stream.writeShort(keyLen);
    stream.writeLong(valueLen);
    stream.writeLong(ptrNext);
  }

  /**
   * The field order must match createOverflowBlock and writeFields: byte, long, int, short, long,
   * long, ending at byte 31.
   */
  private void readFields() {
    ByteStream stream = ByteStream.wrap(data);
    this.type = stream.readByte();
    this.seqNo = stream.readLong();
    this.flags = stream.readInt();
    this.keyLen = stream.readShort();
    this.valueLen = stream.readLong(); 
    this.ptrNext = stream.readLong();
  }
}
