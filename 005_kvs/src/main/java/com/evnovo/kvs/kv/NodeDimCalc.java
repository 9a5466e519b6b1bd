/*
 * Computes the byte size of a B-tree internal node and of a leaf from the factor and the key,
 * value and pointer lengths. A fixed header is added and the total is rounded up to a multiple of
 * 8.
 */
package com.evnovo.kvs.kv;

public class NodeDimCalc {

    // lookup step 8, inode header 24 bytes
    public static int get_inode_size(int factor, int klen, int plen){
        return adjust(inode_size(factor, klen, plen), 8, 24);
    }

    private static int inode_size(int factor, int klen, int plen){
        // factor keys plus factor+1 child pointers; for factor 30 and 8-byte keys and pointers,
        // this gives 240 + 248 = 488, and adding the 24-byte header makes 512.
        return ( factor * klen ) +
                ( ( factor + 1 ) * plen) ;
    }

    // lookup step 8, leaf header 32 bytes
    public static int get_leaf_size(int factor, int klen, int vlen){
        return adjust(leaf_size(factor, klen, vlen), 8, 32);
    }

    private static int leaf_size(int factor, int klen, int vlen){
        return ( factor * klen ) +
                ( factor * vlen ) ;
    }

    // rounds size plus header up to a multiple of lookup_step
    private static int adjust(int s, int lookup_step, int header_size){

        // Adding step-1 before the integer division rounds up; for example, 480 + 32 + 7 = 519,
        // and 519 / 8 * 8 = 512.
        int multiplicity = s + header_size + (lookup_step - 1);

        return multiplicity / lookup_step * lookup_step;
    }

    /**
     * Prints a raw leaf size of 480 for factor 30 with 8-byte keys and values, then 512 after the
     * header and rounding.
     */
    public static void main(String[] srgs){
        NodeDimCalc calc = new NodeDimCalc();

        int s1 = leaf_size(30, 8, 8);
        System.out.println(s1);
        s1 = adjust(s1, 8, 32);
        System.out.println(s1);
    }
}
