/*
 * Turns in-memory tree nodes into blocks whose header and payload are already laid out in the byte
 * array. It also builds empty free, index and meta blocks, and turns raw arrays back into blocks
 * by their leading type byte. Keys sit in fixed keyLen slots right after the header, followed by
 * child pointers or values. Header fields go through a ByteStream and key slots through a
 * ByteBuffer over the same array, so each position is set explicitly to the header size.
 */
package com.evnovo.kvs.block;

import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.ds.bucket.BucketHeader;
import com.evnovo.kvs.key.AKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * parses and create blocks
 */
public class BlockFactory {
  /**
   * These are slot widths in bytes. The create methods take their own blockSize argument, and
   * pointers are always written as 8-byte longs.
   */
  private int blockSize;
  private int keyLen;
  private int pointerLen;
  private int valueLen;
  
  public BlockFactory(int blockSize, int keyLen, int pointerLen, int valueLen) {
    this.blockSize = blockSize;
    this.keyLen = keyLen;
    this.pointerLen = pointerLen; 
    this.valueLen = valueLen;
    // Every key slot offset is a multiple of keyLen, so a zero or negative length is rejected.
    if (keyLen <= 0) throw new RuntimeException("(key_len <= 0)");
  }
  
  // assume we have list of key values and child ptrs
  public LeafBlock createBranchBlock(BranchNode node, int blockSize, long seqNo) {
    LeafBlock block = new LeafBlock(blockSize);
    block.type = Block.TYPE_NODE_DATA;
    block.seqNo = seqNo;
    block.flags = 0;
    block.count = (short) node.keys.size();
    ByteStream stream = ByteStream.wrap(block.data);
    
    stream.writeByte(block.type);
    stream.writeLong(block.seqNo);
    stream.writeInt(block.flags);
    
    stream.writeShort(block.count);
    stream.setPos(Block.HEADER_SIZE_DATA);
    ByteBuffer bb = ByteBuffer.wrap(block.data);
    bb.position(Block.HEADER_SIZE_DATA);
    
    writeKeys(node.keys, bb);
    stream.setPos(Block.HEADER_SIZE_DATA+keyLen*block.count);
    writeLongs(node.childPtrs, stream);
    return block;
  }
  
  /**
   * Same layout as createBranchBlock, but tagged TYPE_NODE_LEAF and wrapped in an OverflowBlock.
   */
  public OverflowBlock createLeafBlock(LeafNode node, int blockSize, long seqNo) {
    OverflowBlock block = new OverflowBlock(blockSize);
    block.type = Block.TYPE_NODE_LEAF;
    block.seqNo = seqNo;
    block.flags = 0;
    block.count = (short) node.keys.size();
    ByteStream stream = ByteStream.wrap(block.data);
    
    stream.writeByte(block.type);
    stream.writeLong(block.seqNo);
    stream.writeInt(block.flags);
    
    stream.writeShort(block.count);
    stream.setPos(Block.HEADER_SIZE_DATA);
    ByteBuffer bb = ByteBuffer.wrap(block.data);
    bb.position(Block.HEADER_SIZE_DATA);
    
    writeKeys(node.keys, bb);
    stream.setPos(Block.HEADER_SIZE_DATA+keyLen*block.count);
    writeLongs(node.childPtrs, stream);
    return block;
  }
  
  /**
   * Writes the 32-byte header, in which the keyLen field holds the node's key count, valueLen
   * holds node.prev and ptrNext holds node.next. Keys follow from byte 32, and no values are
   * written.
   */
  public DataBlock createOverflowBlock(LeafNode2 node, int blockSize, long seqNo) {
    DataBlock block = new DataBlock(blockSize);
    block.type = Block.TYPE_DATA;
    block.seqNo = seqNo;
    block.flags = 0;
    block.keyLen = (short) node.keys.size();
    block.valueLen = node.prev;
    block.ptrNext = node.next;
    
    ByteStream stream = ByteStream.wrap(block.data);
    
    stream.writeByte(block.type);
    stream.writeLong(block.seqNo);
    stream.writeInt(block.flags);
    stream.writeShort(block.keyLen); 
    stream.writeLong(block.valueLen); 
    stream.writeLong(block.ptrNext);
    stream.setPos(Block.HEADER_SIZE_NODE);
    ByteBuffer bb = ByteBuffer.wrap(block.data);
    bb.position(Block.HEADER_SIZE_NODE);
    
    writeKeys(node.keys, bb);
    return block;
  }
  /**
   * Like createOverflowBlock, except that the short field is count and fixed-width values follow
   * the keys through writeValues.
   */
  public ValueBlock createDataBlock(ValueLeafNode node, int blockSize, long seqNo) {
    ValueBlock block = new ValueBlock(blockSize);
    block.type = Block.TYPE_VALUE;
    block.seqNo = seqNo;
    block.flags = 0;
    block.count = (short) node.keys.size();
    block.valueLen = node.prev;
    block.ptrNext = node.next;
    
    ByteStream stream = ByteStream.wrap(block.data);
    
    stream.writeByte(block.type);
    stream.writeLong(block.seqNo);
    stream.writeInt(block.flags);
    
    stream.writeShort(block.count); 
    stream.writeLong(block.valueLen); 
    stream.writeLong(block.ptrNext);
    stream.setPos(Block.HEADER_SIZE_NODE);
    ByteBuffer bb = ByteBuffer.wrap(block.data);
    bb.position(Block.HEADER_SIZE_NODE);
    
    writeKeys(node.keys, bb);
    writeValues(node.values, block, block.count);
    return block;
  }
  

  /**
   * Values occupy valueLen-byte slots that start after count key slots. With keyLen 16, count 4
   * and valueLen 100, value 0 starts at 32 + 64 = 96 and value 1 at 196. The position is reset for
   * each slot, so a shorter value leaves the rest of its slot untouched.
   */
  public void writeValues(ArrayList<byte[]> values, ValueBlock block, int count) {
    // values start right after the keys
    int pos = Block.HEADER_SIZE_NODE+keyLen*count;
    ByteBuffer bb = ByteBuffer.wrap(block.data);
    bb.position(pos);
    
    int n = bb.position();
    for (int i = 0; i < values.size(); i++) {
      bb.put(values.get(i));
      n+=valueLen;
      bb.position(n);
    }
    
  }
  
  /**
   * Each key starts at the next keyLen boundary from the buffer's starting position, whatever
   * number of bytes to_bytes returned.
   */
  private void writeKeys(ArrayList<AKey> keys, ByteBuffer bb) {
    int n = bb.position();
    for (int i = 0; i < keys.size(); i++) {
      bb.put(keys.get(i).to_bytes());
      n+=keyLen;
      bb.position(n);
    }
  }
  private void writeLongs(ArrayList<Long> longs, ByteStream stream) {
    for (int i = 0; i < longs.size(); i++) {
      stream.writeLong(longs.get(i));
    }
  }
  /**
   * Free, index and meta blocks differ only in type. Their fields are set on the object, but the
   * byte array stays zeroed until encode is called.
   */
  public IndexBlock createFreeBlock(int blockSize) {
    IndexBlock block = new IndexBlock(blockSize);
    block.type = Block.TYPE_FREE;
    block.flags = 0;
    block.nextFree = -1;
    return block;
  }
  
  public IndexBlock createIndexBlock(int blockSize) {
    IndexBlock block = new IndexBlock(blockSize);
    block.type = Block.TYPE_INDEX;
    block.flags = 0;
    block.nextFree = -1;
    return block;
  }
  public IndexBlock createMetaBlock(int blockSize) {
    IndexBlock block = new IndexBlock(blockSize);
    block.type = Block.TYPE_META;
    block.flags = 0;
    block.nextFree = -1;
    return block;
  }
  //parse then decode
  public static Block parseBlock(byte[] data) {
    Block block = null;
    ByteStream in = ByteStream.wrap(data);
    
    byte type = in.readByte();
    
    if (type == Block.TYPE_NODE_DATA) {
      block = new LeafBlock(data);
    } else if (type == Block.TYPE_NODE_LEAF) {
      block = new OverflowBlock(data);
    } else if (type == Block.TYPE_DATA) {
      block = new DataBlock(data);
    } else if (type == Block.TYPE_VALUE) {
      block = new ValueBlock(data);
    } else if (type == Block.TYPE_FREE) {
      block = new IndexBlock(data);
    } else if (type == Block.TYPE_INDEX) {
      block = new IndexBlock(data);
    } else if (type == Block.TYPE_META) {
      block = new IndexBlock(data);
    } else {
      System.out.println("bf data.length: "+data.length);
      System.out.println("bf data: "+Arrays.toString(data)+"");
      throw new RuntimeException("bf unknown type: "+type);
    }
    if (block != null) {
      block.decode();
      if (block.type == Block.TYPE_NONE) 
        throw new RuntimeException("(block.type == 0)");
    }
    
    return block;
  }
  
  // 512 byte header carrying the store id
  public static byte[] defaultStoreName() {
    BucketHeader header = new BucketHeader(512);
    header.title = "kvstore/example/2021-25";
    header.save();
    return header.data;
  }
}
