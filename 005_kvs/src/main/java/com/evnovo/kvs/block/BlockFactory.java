/*
 * Converts in-memory tree nodes into fixed-size byte blocks, and turns stored bytes back into
 * typed Block objects. Each encoder first fills the Block fields. It then writes the shared header
 * (type, offset, refCount, count) through TDataParcer and places keys at a fixed keyLen stride
 * with a ByteBuffer over the same array, so both writers change block.data directly. decode reads
 * only the first byte to pick the subclass and lets that subclass's parse re-read the header. The
 * type codes 50, 51 and 55 match the kind() values of BranchNode, WideBranchNode and LeafNode.
 */
package com.evnovo.kvs.block;

import com.evnovo.kvs.ds.bucket.BucketHeader;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.WideBranchNode;
import com.evnovo.parcer.TDataParcer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public final class BlockFactory {
    private int blockSize;
    private int keyLen;
    private int valueLen;
    /**
     * Distance between the starts of consecutive values in a list block, whatever each value's own
     * length.
     */
    private int recordLen; //stride of the stored values
    public BlockFactory(int block_size, int key_len, int val_len, int item_len) {
        this.blockSize = block_size;
        this.keyLen = key_len;
        this.valueLen = val_len;
        this.recordLen = item_len;
        // Only key_len is validated; with a key length of 0 the key stride would never advance and
        // every key would land on the same slot.
        if (key_len <= 0) throw new RuntimeException("(key_len <= 0)");
    }

    //=============== CREATE BLOCK ================
    public final DataBlock encodeBranchNode(BranchNode node, int blockSize, long offset) {
        DataBlock block = new DataBlock(blockSize);
        block.type = 50;
        block.offset = offset;
        block.refCount = 0;
        block.count = (short)(node.keys.size()); //count keys !

        // The header fields are written in this order from the start of data, and each block's
        // parse reads them back in the same order.
        TDataParcer parcer = TDataParcer.create_reader(block.data);
        parcer.write_byte(block.type);
        parcer.write_long(block.offset);
        parcer.write_int(block.refCount);
        parcer.write_short(block.count);

        //keys start after the 24 byte header
        parcer.set_mark(24);
        //bb mark to store keys
        ByteBuffer bb = ByteBuffer.wrap(block.data);
        bb.position(24);
        // Keys are written from byte 24 at keyLen stride, so each key's to_bytes must fit in
        // keyLen bytes; a shorter key leaves the rest of its slot zero.
        writeKeys(node.keys, bb);

        //child links, 8 bytes per key slot
        parcer.set_mark(24 + 8*block.count);
        // Example: with 3 keys the links start at 24 + 8*3 = 48, and one long follows for each
        // entry of node.children.
        writeLongs(node.children, parcer);

        // The size check runs only after encoding, so a wrong size still fills the buffer and then
        // fails the whole call without returning a block.
        if (blockSize != 512) {
            throw new RuntimeException("create_iblock " + blockSize);
        }
        return block;
    }

    /**
     * Same header as a branch block but with type 51; here the child links follow directly after
     * the keys' keyLen slots. For example, with keyLen 16 and 3 keys they start at 24 + 48 = 72.
     */
    public final IndexBlock encodeWideNode(WideBranchNode node, int blockSize, long offset) {
        IndexBlock block = new IndexBlock(blockSize);
        block.type = 51;
        block.offset = offset;
        block.refCount = 0;
        block.count = (short)(node.keys.size()); //count keys !

        TDataParcer parcer = TDataParcer.create_reader(block.data);
        parcer.write_byte(block.type);
        parcer.write_long(block.offset);
        parcer.write_int(block.refCount);
        parcer.write_short(block.count);

        parcer.set_mark(24);
        //bb mark to store keys
        ByteBuffer bb = ByteBuffer.wrap(block.data);
        bb.position(24);
        writeKeys(node.keys, bb);

        //child links after the keys
        parcer.set_mark(24 + keyLen*block.count);
        writeLongs(node.children, parcer);
        return block;
    }

    /**
     * A leaf block adds the previous and next leaf ids to the header, stored as first and last,
     * and writes keys but no child links; it requires a 256-byte block, checked after writing.
     */
    public final RangeBlock encodeLeafNode(LeafNode node, int blockSize, long offset) {
        RangeBlock block = new RangeBlock(blockSize);
        block.type = 55;
        block.offset = offset;
        block.refCount = 0;
        block.count = (short)(node.keys.size()); //count keys and refs
        block.first = node.prev;
        block.last = node.next;

        TDataParcer parcer = TDataParcer.create_reader(block.data);
        parcer.write_byte(block.type);
        parcer.write_long(block.offset);
        parcer.write_int(block.refCount);
        parcer.write_short(block.count);
        parcer.write_long(block.first);
        parcer.write_long(block.last);
        parcer.set_mark(32);                     //end of the 32 byte header

        //bb mark to store keys
        ByteBuffer bb = ByteBuffer.wrap(block.data);
        bb.position(32);
        writeKeys(node.keys, bb);

        if (blockSize != 256) {
            throw new RuntimeException("create_iblock " + blockSize);
        }
        return block;
    }

    /**
     * Like a leaf block, but it also stores values: keys start at byte 32 with keyLen stride, then
     * values start at 32 + keyLen*count with recordLen stride. Example: keyLen 8, 4 keys and
     * recordLen 20 put values at 64, 84, 104 and 124.
     */
    public final ListBlock encodeListNode(LeafPage page, int blockSize, long offset) {
        ListBlock block = new ListBlock(blockSize);
        block.type = 56;
        block.offset = offset;
        block.count = (short)(page.keys.size() ); //count keys
        block.refCount = 0;
        block.head = page.prev;
        block.tail = page.next;

        TDataParcer parcer = TDataParcer.create_reader(block.data);
        parcer.write_byte(block.type);
        parcer.write_long(block.offset);
        parcer.write_int(block.refCount);
        parcer.write_short(block.count);
        parcer.write_long(block.head);
        parcer.write_long(block.tail);
        parcer.set_mark(32);                     //end of the 32 byte header
        //bb mark to store keys
        ByteBuffer bb = ByteBuffer.wrap(block.data);
        bb.position(32);
        writeKeys(page.keys, bb);

        //bb mark to store values
        ArrayList<byte[]> values = page.values;
        bb = ByteBuffer.wrap(block.data);
        bb.position(32 + keyLen*block.count);

        // The position is reset to mark after each put, so a shorter value leaves the rest of its
        // slot untouched; a value that does not fit the remaining buffer makes ByteBuffer.put
        // throw BufferOverflowException.
        int mark = bb.position();
        for(int i = 0; i < values.size(); i++){
            bb.put(values.get(i));
            mark += recordLen;
            bb.position(mark);
        }
        return block;
    }

    /**
     * Writes from the buffer's current position and advances by keyLen per key, whatever each
     * key's byte length; an empty list writes nothing.
     */
    private void writeKeys(ArrayList<AKey> keys, ByteBuffer bb) {
        int mark = bb.position();
        for(int i = 0; i < keys.size(); i++){
            bb.put(keys.get(i).to_bytes());
            mark += keyLen;
            bb.position(mark);
        }
    }

    /**
     * Writes one long per child at the parcer's current mark, in list order.
     */
    private static void writeLongs(ArrayList<Long> children, TDataParcer parcer) {
        for(int i = 0; i < children.size(); i++){
            parcer.write_long(children.get(i));
        }
    }

    /**
     * The three meta constructors differ only in type (60, 61, 62); offset keeps the -1 default
     * and the bytes stay zero until MetaBlock.write serialises the fields.
     */
    public static MetaBlock newMetaBlock(int blockSize) {
        MetaBlock block = new MetaBlock(blockSize);
        block.type = 60;
        block.refCount = 0;
        block.next = -1L;
        return block;
    }

    public static MetaBlock newMarkBlock(int blockSize) {
        MetaBlock block = new MetaBlock(blockSize);
        block.type = 61;
        block.refCount = 0;
        block.next = -1L;
        return block;
    }

    public static MetaBlock newFreeBlock(int blockSize) {
        MetaBlock block = new MetaBlock(blockSize);
        block.type = 62;
        block.refCount = 0;
        block.next = -1L;
        return block;
    }

    //=============== DECODE BLOCK ================
    public static Block decode(byte[] data) { //create and parse
        // Only the first byte is read here, to choose the class; the chosen parse re-reads the
        // header from byte 0 and sets type again. Types 60, 61 and 62 all become MetaBlock and are
        // told apart only by the type field.
        TDataParcer parcer = TDataParcer.create_reader(data);
        byte type = parcer.read_byte(); //0b
        Block block;
        if (type == 50) {
            block = new DataBlock(data);
        } else if (type == 51) {
            block = new IndexBlock(data);
        } else if (type == 55) {
            block = new RangeBlock(data);
        } else if (type == 56) {
            block = new ListBlock(data);
        } else if (type == 60) {
            block = new MetaBlock(data);
        } else if (type == 61) {
            block = new MetaBlock(data);
        } else if (type == 62) {
            block = new MetaBlock(data);
        } else {
            // An unknown type prints the length and every byte to standard output, then throws, so
            // no half-built Block is returned.
            System.out.println("bf data.length: " + data.length);
            System.out.println("bf data: " + Arrays.toString(data));
            throw new RuntimeException("bf unknown type: " + type);
        }
        block.parse();
        if (block.type == 0) throw new RuntimeException("(block.type == 0)");
        return block;
    }

    //=============== HEADER BLOCK ================
    public static byte[] createHeader() {
        BucketHeader header = new BucketHeader();
        header.title = "kvstore/xyz/2021";

        // The title is written from byte 0 of the header buffer and the version short at mark 48,
        // so the encoded title has to fit before that mark.
        TDataParcer parcer = TDataParcer.create_reader(header.buf);
        parcer.write_string(header.title);
        parcer.set_mark(48);
        parcer.write_short(header.version);
        return header.buf;
    }

}
