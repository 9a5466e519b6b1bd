/*
 * LeafBlock subtype that BlockFactory uses for TYPE_NODE_LEAF blocks. Its layout and decoding are
 * inherited unchanged.
 */
package com.evnovo.kvs.block;

public class OverflowBlock extends LeafBlock {
  public OverflowBlock(byte[] data) {
    super(data);
  }

  public OverflowBlock(int blockSize) {
    super(blockSize);
  }
}
