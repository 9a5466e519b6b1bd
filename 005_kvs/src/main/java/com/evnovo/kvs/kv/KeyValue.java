/*
 * Gives typed insert, get and delete access to one index backed by a BTree taken from an
 * IndexCursor. Each insert checks that the tree's configured value type matches the method,
 * encodes the value to bytes and calls putValue. Each get reads bytes through the tree's iterator
 * and decodes them the same way, returning null for an absent key. Every tree operation, including
 * building iterators, commit and clear, synchronizes on the BTree object, so calls on the same
 * index are serialized. commit passes the tree to the CommitFacade under the cursor's key, while
 * clear rolls the tree back to its root.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.BAKey;
import com.evnovo.kvs.key.IKey;
import com.evnovo.kvs.key.LKey;
import com.evnovo.kvs.key.SKey;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.kv.cursor.BackwardIterator;
import com.evnovo.kvs.kv.cursor.ForwardIterator;
import com.evnovo.kvs.kv.cursor.IdxInfoAdapter;
import com.evnovo.kvs.kv.cursor.IndexCursor;
import com.evnovo.parcer.ByteParser;
import com.evnovo.parcer.ParcerUtils;
import com.evnovo.kvs.store.print.PrintBtreeTree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class KeyValue {

    private ReadUncommitted read_uncommitted;
    private CommitFacade rv_controller;
    /**
     * The tree comes from the cursor and doubles as the lock object for every operation here.
     */
    private BTree btree_controller;
    private IndexCursor ksc;
    /**
     * Its order field holds the KEY_* code that the create_*Key factories check.
     */
    private PropertyDef idata;
    private IdxInfo idx_data;

    public KeyValue(PropertyDef idata, IndexCursor ksc, CommitFacade rv_controller){
        this.idata = idata;
        this.ksc = ksc;
        this.btree_controller = ksc.tree;
        this.rv_controller = rv_controller;
        this.idx_data = new IdxInfoAdapter(idata);
        // Built over the same tree, so it sees writes that have not been committed yet.
        read_uncommitted = new ReadUncommitted(btree_controller);
    }

    /**
     * Each key factory refuses to build a key whose type differs from the index's key type code,
     * so keys of a mismatched type cannot reach the tree through these methods.
     */
    public AKey create_IKey(int k){
        if(idata.order != KvType.KEY_INT) throw new RuntimeException("wrong key type");
        return new IKey(k);
    }

    public AKey create_LKey(long k){
        if(idata.order != KvType.KEY_LONG) throw new RuntimeException("wrong key type");
        return new LKey(k);
    }

    public AKey create_SKey(String k){
        if(idata.order != KvType.KEY_STRING) throw new RuntimeException("wrong key type");
        byte[] utf8 = k.getBytes(StandardCharsets.UTF_8);
        // The limit is measured in UTF-8 bytes, not characters; for example, a three-character
        // string of "é" is 6 bytes and needs a limit of at least 6.
        int klen = btree_controller.config.limit;
        if(utf8.length > klen) throw new RuntimeException("(key length > IdxConfig.klen), utf8.length: "+utf8.length);
        return new SKey(new String(utf8, StandardCharsets.UTF_8));
    }

    public AKey create_BAKey(byte[] k){
        if(idata.order != KvType.KEY_BYTE_ARRAY) throw new RuntimeException("wrong key type");
        int klen = btree_controller.config.limit;
        // Byte-array keys must match the configured limit exactly; being shorter is not enough.
        if(k.length != klen) throw new RuntimeException("(key length != IdxConfig.klen), len: "+k.length);
        return new BAKey(k);
    }



    public void  insert_byte(AKey k, byte v) throws KvException {
        synchronized (btree_controller) {
            try {
                // The value type code is read from config.count. A mismatch throws an unchecked
                // RuntimeException, which the IOException catch below does not intercept.
                if(btree_controller.config.count != KvType.VALUE_BYTE) throw new RuntimeException("wrong value type");
                byte[] b = new byte[1];
                b[0] = v;
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                // Storage IOExceptions are rethrown as KvException with the message and the cause
                // of the original exception.
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void  insert_short(AKey k, short v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_SHORT)
                    throw new RuntimeException("wrong value type");
                // Same encoding that get_short and KvPair.get_short decode with ByteParser.
                byte[] b = ByteParser.short_to_bytes(v);
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void  insert_int(AKey k, int v) throws KvException {
        synchronized (btree_controller) {
            try {
                if(btree_controller.config.count != KvType.VALUE_INT) throw new RuntimeException("wrong value type");
                byte[] b = ByteParser.int_to_bytes(v);
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void insert_float(AKey k, float v) throws KvException {
        synchronized (btree_controller) {
            try {
                if(btree_controller.config.count != KvType.VALUE_FLOAT) throw new RuntimeException("wrong value type");
                // A float is stored as its 4-byte int bit pattern, and get_float reverses this
                // with intBitsToFloat.
                byte[] b = ByteParser.int_to_bytes(Float.floatToIntBits(v));
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void insert_long(AKey k, long v) throws KvException {
        synchronized (btree_controller) {
            try {
                if(btree_controller.config.count != KvType.VALUE_LONG) throw new RuntimeException("wrong value type");
                byte[] b = ByteParser.long_to_bytes(v);
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void insert_double(AKey k, double v) throws KvException {
        synchronized (btree_controller) {
            try {
                if(btree_controller.config.count != KvType.VALUE_DOUBLE) throw new RuntimeException("wrong value type");
                // A double is stored as its 8-byte long bit pattern, and get_double reverses this
                // with longBitsToDouble.
                byte[] b = ByteParser.long_to_bytes(Double.doubleToLongBits(v));
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void  insert_string(AKey k, String v) throws KvException {
        synchronized (btree_controller) {
            try {
                if(btree_controller.config.count != KvType.VALUE_STRING) throw new RuntimeException("wrong value type");
                byte[] b = ParcerUtils.get_bytes_utf8(v);
                // String values may be shorter than config.height but not longer, and the check
                // counts UTF-8 bytes.
                int vlen = btree_controller.config.height;
                if (b.length > vlen)
                    throw new RuntimeException("value too long: " + b.length + ", IdxConfig.vlen: " + vlen);
                btree_controller.putValue(k, b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public void  insert_byte_array(AKey key, byte[] v) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_BYTE_ARRAY)
                    throw new RuntimeException("wrong value type");
                int vlen = btree_controller.config.height;
                // Unlike strings, byte-array values must be exactly config.height bytes long.
                if (v.length != vlen) {
                    System.out.println("vlen: " + vlen);
                    System.out.println("b.length: " + v.length);
                    throw new RuntimeException("value must be the same length as declared in idxCfg");
                }
                btree_controller.putValue(key, v);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * Getters return null when the tree holds no bytes for the key, so callers must check before
     * unboxing.
     */
    public Byte get_byte(AKey key) throws KvException {
        synchronized (btree_controller) {
            try{
                if(btree_controller.config.count != KvType.VALUE_BYTE) throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if(b == null) return null;
                // Only the first stored byte is read.
                return b[0];
            }
            catch (IOException e){
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public Short get_short(AKey key) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_SHORT)
                    throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if (b == null) return null;
                return ByteParser.bytes_to_short(b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public Integer get_int(AKey key) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_INT) throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if (b == null) return null;
                return ByteParser.bytes_to_int(b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public Float get_float(AKey key) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_FLOAT)
                    throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if (b == null) return null;
                return Float.intBitsToFloat(ByteParser.bytes_to_int(b));
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public Long get_long(AKey key) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_LONG)
                    throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if (b == null) return null;
                return ByteParser.bytes_to_long(b);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public Double get_double(AKey key) throws KvException {
        synchronized (btree_controller) {
            try {
                if (btree_controller.config.count != KvType.VALUE_DOUBLE)
                    throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if (b == null) return null;
                return Double.longBitsToDouble(ByteParser.bytes_to_long(b));
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public String get_string(AKey key) throws KvException {
        synchronized (btree_controller) {
            try{
                if(btree_controller.config.count != KvType.VALUE_STRING) throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if(b == null) return null;
                return ParcerUtils.bytes_to_string(b);
            }
            catch (IOException e){
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    public byte[] get_byte_array(AKey key) throws KvException {
        synchronized (btree_controller){
            try{
                if(btree_controller.config.count != KvType.VALUE_BYTE_ARRAY)
                    throw new RuntimeException("wrong value type");
                byte[] b = btree_controller.iterator.getValue(key);
                if(b == null) return null;
                return b;
            }
            catch (IOException e){
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * Delete does not check the value type, so it works the same on an index of any type.
     */
    public void delete(AKey k) throws KvException {
        synchronized (btree_controller) {
            try {
                btree_controller.removeValue(k);
            } catch (IOException e) {
                throw new KvException(e.getMessage(), e.getCause());
            }
        }
    }


    public IdxInfo get_info(){
        return this.idx_data;
    }

    public ReadUncommitted read_uncommitted(){
        return this.read_uncommitted;
    }

    /**
     * A query without a sort gets a default forward sort added, which alters the caller's query
     * object. The lock covers only building the iterator, and later next and has_next calls run
     * outside it.
     */
    public KvIterator iterator(KvQuery query){
        synchronized (btree_controller) {
            BTree iterator = this.btree_controller.iterator;

            if (query.get_sort() == null) query.addSort();
            KvIterator i;
            // A range limits the scan to the query's bounds; without one, the iterator covers the
            // whole tree.
            if (query.getRange() != null) {
                i = create_key_iterator_common_query(iterator, query.get_sort().direction, query.getRange());
            } else {
                i = create_key_iterator_common_query(iterator, query.get_sort().direction);
            }

            return i;
        }
    }

    // order: 1 = forward, 2 = backward
    private KvIterator create_key_iterator_common_query(BTree btree_controller, int order, KvQuery.Range range){
        // An order other than 1 or 2 leaves the iterator null.
        KvIterator iterator = null;
        if(order == 1){
            iterator = new ForwardIterator(btree_controller, range, 1);
        }
        if(order == 2){
            iterator = new BackwardIterator(btree_controller, range, 1);
        }
        return iterator;
    }

    private KvIterator create_key_iterator_common_query(BTree btree_controller, int order){
        KvIterator iterator = null;
        if(order == 1){
            iterator = new ForwardIterator(btree_controller, 1);
        }
        if(order == 2){
            iterator = new BackwardIterator(btree_controller, 1);
        }
        return iterator;
    }



    /**
     * Prints the tree breadth-first. IOExceptions are printed to stderr rather than thrown.
     */
    public void print(){
        try {
            PrintBtreeTree p = new PrintBtreeTree(btree_controller.iterator);
            p.iterative_bfs();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void commit() throws DataStoreException{
        synchronized (btree_controller) {
            // Hands the cursor's key and the CommitFacade to the tree's restore.
            btree_controller.restore(ksc.key, rv_controller);
        }
    }

    public void clear(){
        synchronized (btree_controller) {
            btree_controller.rollbackRoot();
        }
    }
}
