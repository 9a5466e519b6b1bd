/*
 * Block with only the common header plus a nextFree pointer, which BlockFactory uses for free,
 * index and meta blocks. encode and decode move these 21 bytes to and from the start of the array.
 */
package com.evnovo.kvs.block;

import com.evnovo.kvs.codec.ByteStream;

public class IndexBlock extends Block {
 
  public long nextFree = -1;

  public IndexBlock(int blockSize) {
    super(blockSize);
  }
  public IndexBlock(byte[] data) {
    super(data);
  }
  @Override
  public void decode() {
    readFields();
  }
  @Override
  public void encode() {
    writeFields();
  }
  
  private void writeFields() {
    ByteStream stream = ByteStream.wrap(data);
    stream.writeByte(type);
    stream.writeLong(seqNo);
    stream.writeInt(flags);
    stream.writeLong(nextFree);
  }
  public void readFields() {
    ByteStream stream = ByteStream.wrap(data);
    this.type = stream.readByte();
    this.seqNo = stream.readLong();
    this.flags = stream.readInt();
    this.nextFree = stream.readLong();
  }
}
