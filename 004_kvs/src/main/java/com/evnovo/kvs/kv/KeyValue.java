/*
 * Typed key-value API over one TreeController: callers build keys with the create_* methods, then
 * insert, get, delete or iterate them, and end pending work with commit() or clear(). Every insert
 * and get first checks that the controller's getLeafSize() equals the code for the value type it
 * handles, then encodes or decodes the value bytes with BigEndianCodec or StringCodec. Reads and
 * iterators go through the controller's root field, while the ReadUncommitted companion reads the
 * controller itself. Each call locks the controller object, which that companion locks too, so
 * calls from the two never interleave.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.codec.StringCodec;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.BAKey;
import com.evnovo.kvs.key.IKey;
import com.evnovo.kvs.key.LKey;
import com.evnovo.kvs.key.SKey;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.kv.cursor.IndexDescriptor;
import com.evnovo.kvs.kv.cursor.ForwardRangeIterator;
import com.evnovo.kvs.kv.cursor.ReverseRangeIterator;
import com.evnovo.kvs.kv.cursor.IndexHandle;
import com.evnovo.kvs.store.print.PrintBtreeTree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class KeyValue {

    /**
     * Its fanout field is compared against key type codes by the create_* methods.
     */
    private IndexSettings idata_kv;
    private TreeController btree_controller;
    private IdxInfo idx_data;
    private ReadUncommitted read_uncommitted;
    /**
     * Public handle whose context field becomes the controller every method here locks.
     */
    public IndexHandle ksc;

    public KeyValue(IndexSettings idata_kv, IndexHandle ksc) {
        this.idata_kv = idata_kv;
        this.ksc = ksc;
        this.btree_controller = ksc.context;
        this.idx_data = new IndexDescriptor(this.idata_kv);
        // Built once, so read_uncommitted() always returns this same instance, sharing the
        // controller and its lock.
        this.read_uncommitted = new ReadUncommitted(this.btree_controller);
    }


    /**
     * Only settings whose fanout is 3 accept int keys; any other value throws KvException.
     */
    public AKey create_IKey(int k) {
        boolean m1 = idata_kv.fanout != 3;
        if (m1) throw new KvException("wrong key type");
        return new IKey(k);
    }

    /**
     * Same guard as create_IKey, with code 4 for long keys.
     */
    public AKey create_LKey(long k) {
        boolean m1 = idata_kv.fanout != 4;
        if (m1) throw new KvException("wrong key type");
        return new LKey(k);
    }

    /**
     * Measures the key in UTF-8 bytes, not chars, against getInnerSize(): with a limit of 4,
     * "abcd" passes but "abcé" is 5 bytes and throws. The bytes are decoded back into the string
     * the SKey holds.
     */
    public AKey create_SKey(String k) {
        if (idata_kv.fanout != 7) throw new KvException("wrong key type");

        byte[] bytes = k.getBytes(StandardCharsets.UTF_8);
        int d1 = btree_controller.getInnerSize();
        if (bytes.length > d1) {
            throw new KvException("(key length > IdxConfig.klen), utf8.length: " + bytes.length);

        }
        return new SKey(new String(bytes, StandardCharsets.UTF_8));
    }


    /**
     * Byte-array keys must match getInnerSize() exactly; shorter and longer arrays both throw.
     */
    public AKey create_BAKey(byte[] k) {
        if (idata_kv.fanout != 8) throw new KvException("wrong key type");

        int d1 = btree_controller.getInnerSize();
        if (k.length != d1) {
            throw new KvException("(key length != IdxConfig.klen), len: " + k.length);

        }
        return new BAKey(k);
    }


//==============================================================================================//
//                       Insert                                                                 //
//==============================================================================================//

    public void insert_byte(AKey k, byte v) throws KvException {
        // Locking the controller serializes this write with every other KeyValue and
        // ReadUncommitted call on the same controller.
        synchronized (btree_controller) {
            try {

                // The type check throws inside the try, so the catch passes it to a new
                // KvException; callers get a wrapped exception, and the same holds for every typed
                // insert and get below.
                if (btree_controller.getLeafSize() != 1) throw new KvException("wrong value type");

                // A byte value is stored as a one-element array.
                byte[] b = {v};
                this.btree_controller.putValue(k, b);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }


    public void insert_short(AKey k, short v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 2) throw new KvException("wrong value type");
                // Encoded as two big-endian bytes; insert_int and insert_long use four and eight.
                byte[] b = BigEndianCodec.encodeShort(v);
                this.btree_controller.putValue(k, b);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public void insert_int(AKey k, int v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 3) throw new KvException("wrong value type");
                byte[] b = BigEndianCodec.encodeInt(v);
                this.btree_controller.putValue(k, b);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public void insert_float(AKey k, float v) throws KvException {
        synchronized (btree_controller) {
            try {

                if (btree_controller.getLeafSize() != 5) throw new KvException("wrong value type");

                // Stored as the float's raw IEEE 754 bits in four big-endian bytes; get_float
                // reverses this with Float.intBitsToFloat.
                byte[] b = BigEndianCodec.encodeInt(Float.floatToIntBits(v));
                this.btree_controller.putValue(k, b);
            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public void insert_long(AKey k, long v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 4) throw new KvException("wrong value type");
                byte[] b = BigEndianCodec.encodeLong(v);
                this.btree_controller.putValue(k, b);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public void insert_double(AKey k, double v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 6) throw new KvException("wrong value type");

                // Likewise a double goes in as its raw 64-bit pattern through encodeLong.
                byte[] b = BigEndianCodec.encodeLong(Double.doubleToLongBits(v));
                this.btree_controller.putValue(k, b);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public void insert_string(AKey k, String v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 7) throw new KvException("wrong value type");

                byte[] b = StringCodec.toUtf8Bytes(v);
                // The limit is getLevelSize() in UTF-8 bytes and a value at or under it is
                // accepted: with a limit of 8, "abcdefgh" fits and a ninth byte throws.
                int e1 = btree_controller.getLevelSize();
                if (b.length > e1) {
                    throw new KvException("value too long: " + b.length + ", IdxConfig.vlen: " + e1);

                }
                this.btree_controller.putValue(k, b);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }


    public void insert_byte_array(AKey k, byte[] v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 8) throw new KvException("wrong value type");

                int e1 = btree_controller.getLevelSize();
                // Array values need exactly getLevelSize() bytes; on a mismatch both lengths are
                // printed to standard out before the throw.
                if (v.length != e1) {
                    System.out.println("vlen: " + e1);
                    System.out.println("b.length: " + v.length);
                    throw new KvException("value must be the same length as declared in idxCfg");

                }
                this.btree_controller.putValue(k, v);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

//==============================================================================================//
//                       GET                                                                    //
//==============================================================================================//


    public Byte get_byte(AKey k) throws KvException {

        synchronized (btree_controller) {
            try {

                if (btree_controller.getLeafSize() != 1) throw new KvException("wrong value type");
                // A null from getValue means the key is absent and becomes a null result;
                // otherwise the first byte is returned.
                byte[] data = btree_controller.root.getValue(k);

                if (data == null) return null;
                return data[0];

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }

    }


    public Short get_short(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {

                if (btree_controller.getLeafSize() != 2) throw new KvException("wrong value type");

                byte[] data = btree_controller.root.getValue(k);

                if (data == null) return null;
                return BigEndianCodec.decodeShort(data);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public Integer get_int(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {

                if (btree_controller.getLeafSize() != 3) throw new KvException("wrong value type");


                byte[] data = btree_controller.root.getValue(k);

                if (data == null) return null;
                return BigEndianCodec.decodeInt(data);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public Float get_float(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {

                if (btree_controller.getLeafSize() != 5) throw new KvException("wrong value type");


                byte[] data = btree_controller.root.getValue(k);

                if (data == null) return null;
                return Float.intBitsToFloat(BigEndianCodec.decodeInt(data));

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public Long get_long(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 4) throw new KvException("wrong value type");

                byte[] data = btree_controller.root.getValue(k);

                if (data == null) return null;
                return BigEndianCodec.decodeLong(data);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }

    }

    public Double get_double(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 6) throw new KvException("wrong value type");

                byte[] data = btree_controller.root.getValue(k);

                if (data == null) return null;
                return Double.longBitsToDouble(BigEndianCodec.decodeLong(data));

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public String get_string(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 7) throw new KvException("wrong value type");
                byte[] data = btree_controller.root.getValue(k);
                if (data == null) return null;
                // Decoded with StringCodec.readNullTerminated rather than a plain UTF-8 decode of
                // the whole array.
                return StringCodec.readNullTerminated(data);

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }


    public byte[] get_byte_array(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.getLeafSize() != 8) throw new KvException("wrong value type");
                // The array comes straight from getValue, with no length check here.
                byte[] data = btree_controller.root.getValue(k);
                if (data == null) return null;
                return data;

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }


    /**
     * @param k key
     * @throws KvException if error occur.
     *                     remove value if key exist.
     */
    public void delete(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                this.btree_controller.removeKey(k);
            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }


    /**
     * Returns the IndexDescriptor built from the settings in the constructor.
     */
    public IdxInfo get_info() {
        return idx_data;
    }


    public ReadUncommitted read_uncommitted() {
        return read_uncommitted;
    }


    /**
     * Any failure while building the iterator is wrapped in KvException.
     */
    public KvIterator iterator(KvQuery query) throws KvException {
        synchronized (btree_controller) {
            try {
                // Iterates from the root field, unlike ReadUncommitted.iterator, which passes the
                // controller itself.
                TreeController n = btree_controller.root;
                KvIterator i;

                // A query without a sort is changed in place to the default direction 0, so the
                // caller's object keeps that sort afterwards.
                if (query.get_sort() == null) query.set_sort();

                // A set range goes to the bounded overload; otherwise the overload without a range
                // is used.
                if (query.get_range() != null) {
                    i = create_key_iterator_common_query(n, query.get_sort().direction, query.get_range());
                } else {
                    i = create_key_iterator_common_query(n, query.get_sort().direction);
                }

                return i;

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    /**
     * Direction 0 builds a forward iterator and 1 a reverse one, both with the literal 1 that
     * ReadUncommitted replaces with 2; any other direction returns null. The parameter shadows the
     * field and here receives the root.
     */
    private KvIterator create_key_iterator_common_query(TreeController btree_controller, int order, KvQuery.Range range) {


        KvIterator it = null;
        if (order == 0) {
            it = new ForwardRangeIterator(btree_controller, range, 1);
        }
        if (order == 1) {
            it = new ReverseRangeIterator(btree_controller, range, 1);
        }
        return it;
    }

    /**
     * Same direction choice as the range overload, without bounds.
     */
    private KvIterator create_key_iterator_common_query(TreeController btree_controller, int order) {

        KvIterator it = null;
        if (order == 0) {
            it = new ForwardRangeIterator(btree_controller, 1);
        }
        if (order == 1) {
            it = new ReverseRangeIterator(btree_controller, 1);
        }
        return it;
    }


    public void print() {
        try {
            // Prints a breadth-first dump of the root; an IOException is printed and swallowed,
            // not thrown.
            PrintBtreeTree ppp = new PrintBtreeTree(this.btree_controller.root);
            ppp.iterative_bfs();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


    public void commit() throws KvException {
        synchronized (btree_controller) {
            try {
                // Calls reloadRoot under the shared lock; failures come back as KvException.
                this.btree_controller.reloadRoot();
            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }

    }

    public void clear() throws KvException {
        synchronized (btree_controller) {
            try {
                // clear() calls rollbackRoot instead, under the same lock.
                this.btree_controller.rollbackRoot();
            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }

    }


}
