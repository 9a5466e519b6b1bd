/*
 * Reads values and builds iterators from the TreeController itself, whereas KeyValue reads through
 * the controller's root field. Getters do no getLeafSize() type check, so the caller must pick the
 * one matching the index's value type; each decodes with the same codecs as KeyValue and returns
 * null for an absent key. Every call locks the controller, the same object KeyValue locks.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.codec.StringCodec;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.kv.cursor.ForwardRangeIterator;
import com.evnovo.kvs.kv.cursor.ReverseRangeIterator;
import com.evnovo.kvs.store.print.PrintBtreeTree;

import java.io.IOException;

public class ReadUncommitted {

    /**
     * The controller passed in by the caller; it is both the data source and the lock.
     */
    private TreeController btree_controller;

    public ReadUncommitted(TreeController controller) {
        this.btree_controller = controller;
    }


    public Byte get_byte(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                // Unlike KeyValue.get_byte there is no getLeafSize() check, so bytes of any value
                // type are accepted and only the first is returned.
                byte[] data = btree_controller.getValue(k);
                if (data == null) return null;
                return data[0];

            } catch (Exception e) {
                // Any failure, including a bad decode, is wrapped in KvException.
                throw new KvException(e);
            }
        }
    }

    public Short get_short(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {

                byte[] data = btree_controller.getValue(k);
                if (data == null) return null;
                return BigEndianCodec.decodeShort(data);

            } catch (Exception e) {
                throw new KvException(e);
            }
        }
    }

    public Integer get_int(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {

                byte[] data = btree_controller.getValue(k);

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
                byte[] data = btree_controller.getValue(k);

                if (data == null) return null;
                // Reverses insert_float: the four bytes are read as an int and reinterpreted as
                // float bits.
                return Float.intBitsToFloat(BigEndianCodec.decodeInt(data));

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public Long get_long(AKey k) throws KvException {

        synchronized (btree_controller) {
            try {

                byte[] data = btree_controller.getValue(k);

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

                byte[] data = btree_controller.getValue(k);

                if (data == null) return null;
                // Same for doubles, through eight bytes and longBitsToDouble.
                return Double.longBitsToDouble(BigEndianCodec.decodeLong(data));

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public String get_string(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {

                byte[] data = btree_controller.getValue(k);
                if (data == null) return null;
                // Decoded with readNullTerminated, as KeyValue.get_string does.
                return StringCodec.readNullTerminated(data);
            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }

    public byte[] get_byte_array(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                byte[] data = btree_controller.getValue(k);

                if (data == null) return null;
                // Returned as getValue produced it, with no check against the declared length.
                return data;

            } catch (Exception e1) {
                throw new KvException(e1);
            }
        }
    }


    /**
     * Unlike KeyValue.iterator this does not catch exceptions, so a failure reaches the caller
     * unwrapped.
     */
    public KvIterator iterator(KvQuery query) {
        synchronized (btree_controller) {
            TreeController n = this.btree_controller;
            KvIterator i = null;
            // Fills a missing sort into the caller's query, defaulting to direction 0, forward.
            if (query.get_sort() == null) query.set_sort();
            if (query.get_range() != null) {
                i = create_key_iterator_common_query(n, query.get_sort().direction, query.get_range());
            } else {
                i = create_key_iterator_common_query(n, query.get_sort().direction);
            }

            return i;

        }
    }


    /**
     * Builds the same iterators as KeyValue but passes the literal 2 instead of 1, and the
     * controller instead of its root; a direction other than 0 or 1 returns null.
     */
    private KvIterator create_key_iterator_common_query(TreeController btree_controller, int order, KvQuery.Range range) {


        KvIterator it = null;
        if (order == 0) {
            it = new ForwardRangeIterator(btree_controller, range, 2);
        }
        if (order == 1) {
            it = new ReverseRangeIterator(btree_controller, range, 2);
        }
        return it;
    }

    /**
     * Unbounded variant with the same direction rule.
     */
    private KvIterator create_key_iterator_common_query(TreeController btree_controller, int order) {

        KvIterator it = null;
        if (order == 0) {
            it = new ForwardRangeIterator(btree_controller, 2);
        }
        if (order == 1) {
            it = new ReverseRangeIterator(btree_controller, 2);
        }
        return it;

    }



    public void print() {
        try {
            // Dumps the controller itself breadth-first, not its root; an IOException is printed,
            // not thrown.
            PrintBtreeTree ppp = new PrintBtreeTree(this.btree_controller);
            ppp.iterative_bfs();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }


}
