/*
 * Computes the byte size of tree nodes from the factor and field lengths, adding a fixed header
 * and rounding up to a multiple of 8.
 */
package com.evnovo.kvs.kv;

public class NodeDimCalc {


    public static int get_inode_size(int factor, int klen, int plen) {
        int size = inode_size(factor, klen, plen);
        // Internal nodes hold factor keys and factor + 1 pointers plus a 24-byte header: factor
        // 30, klen 5, plen 8 gives 150 + 248 + 24 = 422, rounded up to 424.
        return adjust(size, 8, 24);
    }

    private static int inode_size(int factor, int klen, int plen) {
        int key_section_size = factor * klen;
        int pointer_section_size = (factor + 1) * plen;
        int node_size = key_section_size + pointer_section_size;
        return node_size;
    }

    public static int get_leaf_size(int factor, int klen, int vlen) {
        int size = leaf_size(factor, klen, vlen);
        // Leaves use a 32-byte header and one value per key.
        return adjust(size, 8, 32);
    }

    private static int leaf_size(int factor, int klen, int vlen) {
        int key_section_size = factor * klen;
        int value_section_size = factor * vlen;
        int node_size = key_section_size + value_section_size;
        return node_size;
    }

    // adds the header and rounds up to a multiple of lookup_step
    private static int adjust(int s, int lookup_step, int header_size) {
        s = s + header_size;
        s = s + (lookup_step - 1);
        s = s / lookup_step;
        s = s * lookup_step;
        return s;
    }

}
