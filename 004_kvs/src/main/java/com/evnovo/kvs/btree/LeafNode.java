/*
 * Branch node variant tagged TYPE_NODE_LEAF. Its newSibling returns a LeafNode, so splits and new
 * roots created from it keep this type, and all routing is inherited.
 */
package com.evnovo.kvs.btree;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.cursor.TreeController;

public class LeafNode extends BranchNode {

  public LeafNode(TreeController tree) {
    super(tree);
  }
  @Override
  public int getType() {
    return Block.TYPE_NODE_LEAF;
  }
  @Override
  public BranchNode newSibling() {
    return new LeafNode(tree);
  }
}
