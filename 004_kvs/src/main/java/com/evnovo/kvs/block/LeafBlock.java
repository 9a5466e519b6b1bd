/*
 * Block whose 24-byte header holds the common fields plus a short key count. decode reads them,
 * and BlockFactory writes the keys and child pointers that follow.
 */
package com.evnovo.kvs.block;

import com.evnovo.kvs.codec.ByteStream;

public class LeafBlock extends Block {

  public short count;      //short

  public LeafBlock(int capacity) {
    super(capacity);
  }
  public LeafBlock(byte[] data) {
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

    stream.writeShort(count);
  }

  /**
   * Reads 15 bytes (type, seqNo, flags, count) in the order createBranchBlock writes them.
   */
  private void readFields() {
    ByteStream stream = ByteStream.wrap(data);
    this.type = stream.readByte();
    this.seqNo = stream.readLong();
    this.flags = stream.readInt();
    this.count = stream.readShort(); 
  }
  
  
}
