/*
 * Branch node of kind 51 whose newSibling returns a WideBranchNode, so splits and new roots made
 * from it stay wide.
 */
package com.evnovo.kvs.page;

import com.evnovo.kvs.cursor.BTree;

public final class WideBranchNode extends BranchNode {
    public WideBranchNode(BTree t)   {
        super(t);
    }
    @Override
    public final int kind(){
        return 51;
    }
    @Override
    public final BranchNode newSibling() {
        return new WideBranchNode(tree);
    }
}
