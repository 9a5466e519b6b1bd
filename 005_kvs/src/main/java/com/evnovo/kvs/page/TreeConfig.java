/*
 * Holds a branching factor, which must exceed 2, and a root node; toString always throws.
 */
package com.evnovo.kvs.page;

public final class TreeConfig {
    public int branchingFactor = -1;
    public Node2 root;
    public TreeConfig(int b) {
        if (b <= 2)
            throw new IllegalArgumentException("Illegal branching factor: " + b);
        this.branchingFactor = b;
    }
    @Override
    public final String toString(){
        throw new RuntimeException("to string");
    }
}
