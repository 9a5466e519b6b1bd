/*
 * Converts B-tree nodes to and from the compact block images stored in the log. Node encoders
 * write a one-byte tag, the txid at offset 1, a short key count at offset 13 (the 32-byte wide
 * header adds prev and next at 15 and 23), a body, and an 8-byte trailer from KeyCodec.pack.
 * transcodeBlock reads that trailer back and sizes its output with KeyCodec.unpackLowCount.
 * Depending on the opcode, it either drops the trailer or widens each body varint to an 8-byte
 * long. blockMode and useDirectLongs are shared static switches that CheckpointWriter also reads.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.codec.StringCodec;
import com.evnovo.kvs.codec.VarInt;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.ds.exception.RvLogException;
import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.record.NodeInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BlockSerializer {
    /**
     * CheckpointWriter uses these encoders only while this equals NodeInfo.KIND_INNER_A and packs
     * it into each record's NodeInfo; transcodeBlock rewrites only that kind.
     */
    public static int blockMode = NodeInfo.KIND_INNER_A;

    /**
     * Body start for blocks whose header holds just the tag, txid and count; the wide size also
     * fits prev and next, in bytes 15 to 30.
     */
    private static final int headerSize = 24;
    private static final int wideHeaderSize = 32;
    public static final int FORMAT_VERSION = 13;

    /**
     * Every encoded block ends with one packed long of this size; decoders find it at length minus
     * 8 and strip it.
     */
    private static final int trailerSize = 8;
    /**
     * When true, encodeValueNode writes child pointers as varints and opcode 51 widens them with
     * expandBlock; when false, StringCodec bytes are written and opcode 51 only strips the
     * trailer.
     */
    private static boolean useDirectLongs = true;

    /**
     * Leaf blocks come back unchanged, and kinds other than leaf and KIND_INNER_A give null.
     * Opcodes 50, 51 and 55 equal the tags of encodeIndexNode, encodeValueNode and encodeKeyLeaf
     * and undo their varints. Opcode 56, the tag of encodeMixedNode, and opcodes 60 to 62 only
     * drop the trailer. Any other opcode throws EC_UNKNOWN_BLOCK_TYPE.
     */
    public static byte[] transcodeBlock(int opCode, int blockKind, byte[] bytes) {
        if (blockKind == NodeInfo.KIND_LEAF) {
            return bytes;
        } else if (blockKind == NodeInfo.KIND_INNER_A) {
            if (opCode == 60) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);
                return resizeBlock(size, bytes);
            } else if (opCode == 61) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);
                return resizeBlock(size, bytes);
            } else if (opCode == 62) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);
                return resizeBlock(size, bytes);
            } else if (opCode == 50) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);
                return decodeIndexBlock(size, bytes);
            } else if (opCode == 51) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);

                if (useDirectLongs) {
                    return expandBlock(trailer, bytes);
                } else {
                    return resizeBlockCopy(size, bytes);
                }
            } else if (opCode == 55) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);
                return decodeValueBlock(size, bytes);
            } else if (opCode == 56) {
                long trailer = readTrailer(bytes);
                int size = KeyCodec.unpackLowCount(trailer);
                return resizeBlockCopy(size, bytes);
            } else {

                throw new RvLogException(ErrorCode.EC_UNKNOWN_BLOCK_TYPE);
            }

        }
        return null;
    }

    /**
     * The packed long is the last 8 bytes of every encoded block.
     */
    private static long readTrailer(byte[] bytes) {
        ByteStream stream = ByteStream.wrap(bytes);
        stream.setPos(bytes.length - trailerSize);
        return stream.readLong();
    }

    /**
     * Writes each key's ptr_entity as a varint after the wide header. The scratch buffer reserves
     * 8 bytes per key, but only its written bytes are copied, so the block is 32 + varint bytes +
     * 8 long; for example, varints totalling 3 bytes give a 43-byte block.
     */
    public static byte[] encodeKeyLeaf(LeafNode2 node, long txid, short slotSize, IndexSettings config) {
        int pageSize = config.nodeSize;
        int leafSize = config.depth;

        long req_size = KeyCodec.pack(slotSize, config.fanout, config.height, pageSize, leafSize);
        int size = node.keys.size();

        ByteBuffer byteBuffer = ByteBuffer.allocate(size * Long.BYTES);

        for (int i = 0; i < node.keys.size(); i++) {
            byteBuffer.put(VarInt.encodeVarint(((IdxKey) node.keys.get(i)).ptr_entity));
        }
        byte[] values = byteBuffer.array();
        byte[] bytes_out = new byte[wideHeaderSize + byteBuffer.position() + trailerSize];
        System.arraycopy(values, 0, bytes_out, wideHeaderSize, byteBuffer.position());

        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.writeByte((byte) 55);
        stream.writeLong(txid);

        // Bytes 9 to 12 stay zero; offset 13 holds the count, which is where every decoder reads
        // it, and prev and next follow directly after.
        stream.setPos(13);
        stream.writeShort((short) size);
        stream.writeLong(node.prev);
        stream.writeLong(node.next);

        stream.setPos(bytes_out.length - trailerSize);
        stream.writeLong(req_size);
        return bytes_out;
    }

    /**
     * Writes key pointers, then child pointers, as varints after the 24-byte header. Only keyCount
     * is stored, and decodeIndexBlock reads 2 * keyCount + 1 varints, so the node needs keyCount +
     * 1 children for the two to agree.
     */
    public static byte[] encodeIndexNode(BranchNode node, long txid, short slotSize, IndexSettings config) {
        int pageSize = config.nodeSize;
        int leafSize = config.depth;
        long req_size = KeyCodec.pack(slotSize, config.fanout, config.height, pageSize, leafSize);

        var keys = node.keys;
        ArrayList<Long> childPtrs = node.childPtrs;

        int keyCount = keys.size();
        int childCount = childPtrs.size();

        ByteBuffer byteBuffer = ByteBuffer.allocate((keyCount + childCount) * Long.BYTES);

        for (int i = 0; i < keyCount; i++) {
            byteBuffer.put(VarInt.encodeVarint(((IdxKey) node.keys.get(i)).ptr_entity));
        }

        for (int i = 0; i < childCount; i++) {
            byteBuffer.put(VarInt.encodeVarint(childPtrs.get(i)));
        }

        byte[] values = byteBuffer.array();

        byte[] bytes_out = new byte[headerSize + byteBuffer.position() + trailerSize];
        System.arraycopy(values, 0, bytes_out, headerSize, byteBuffer.position());

        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.writeByte((byte) 50);
        stream.writeLong(txid);

        stream.setPos(13);
        stream.writeShort((short) keyCount);
        stream.setPos(bytes_out.length - trailerSize);
        stream.writeLong(req_size);

        return bytes_out;
    }

    /**
     * Keys keep their to_bytes form, each starting a fixed config.nodeSize slot, and the child
     * pointers are packed after them. Example: 2 keys at nodeSize 16 place the pointers at block
     * offset 24 + 32 = 56, which is where expandBlock starts when its trailer-derived element size
     * is also 16.
     */
    public static byte[] encodeValueNode(LeafNode node, long txid, short slotSize, IndexSettings config) {
        int pageSize = config.nodeSize;
        int leafSize = config.depth;
        long req_size = KeyCodec.pack(slotSize, config.fanout, config.height, pageSize, leafSize);

        int elemSize = 8;
        var keys = node.keys;
        ArrayList<Long> childPtrs = node.childPtrs;

        int keyCount = keys.size();
        int childCount = childPtrs.size();

        ByteBuffer byteBuffer = ByteBuffer.allocate(keyCount * pageSize + childCount * elemSize);

        int p = byteBuffer.position();
        for (int i = 0; i < keyCount; i++) {
            byteBuffer.put(keys.get(i).to_bytes());
            p += pageSize;

            // Jumps to the next slot boundary; the unwritten tail of a shorter key stays zero.
            byteBuffer.position(p);
        }

        if (useDirectLongs) {
            for (int i = 0; i < childCount; i++) {
                byteBuffer.put(VarInt.encodeVarint(childPtrs.get(i)));
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                byteBuffer.put(StringCodec.toBytes(childPtrs.get(i)));
            }
        }

        byte[] values = byteBuffer.array();

        byte[] bytes_out = new byte[headerSize + byteBuffer.position() + trailerSize];
        System.arraycopy(values, 0, bytes_out, headerSize, byteBuffer.position());

        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.writeByte((byte) 51);
        stream.writeLong(txid);

        stream.setPos(13);
        stream.writeShort((short) keyCount);
        stream.setPos(bytes_out.length - trailerSize);
        stream.writeLong(req_size);

        return bytes_out;
    }

    /**
     * Keys go in nodeSize slots and values in depth-sized slots, all fixed width, so
     * transcodeBlock only strips the trailer for tag 56. Example: 3 keys and 3 values with
     * nodeSize 16 and depth 8 give a 72-byte body and a 32 + 72 + 8 = 112-byte block.
     */
    public static byte[] encodeMixedNode(ValueLeafNode node, long txid, short slotSize, IndexSettings config) {
        int pageSize = config.nodeSize;
        int leafSize = config.depth;
        long req_size = KeyCodec.pack(slotSize, config.fanout, config.height, pageSize, leafSize);

        var keys = node.keys;
        ArrayList<byte[]> values = node.values;

        int keyCount = keys.size();
        int valueCount = values.size();

        ByteBuffer byteBuffer = ByteBuffer.allocate(keyCount * pageSize + valueCount * leafSize);

        int p = byteBuffer.position();

        for (int i = 0; i < keyCount; i++) {
            byteBuffer.put(keys.get(i).to_bytes());
            p += pageSize;
            byteBuffer.position(p);
        }

        p = byteBuffer.position();
        for (int i = 0; i < valueCount; i++) {
            byteBuffer.put(values.get(i));
            p += leafSize;
            byteBuffer.position(p);
        }

        byte[] _raw = byteBuffer.array();

        byte[] bytes_out = new byte[wideHeaderSize + byteBuffer.position() + trailerSize];
        System.arraycopy(_raw, 0, bytes_out, wideHeaderSize, byteBuffer.position());

        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.writeByte((byte) 56);
        stream.writeLong(txid);

        stream.setPos(13);
        stream.writeShort((short) keyCount);
        stream.writeLong(node.prev);
        stream.writeLong(node.next);

        stream.setPos(bytes_out.length - trailerSize);
        stream.writeLong(req_size);
        return bytes_out;
    }

    /**
     * Builds a block with no body. It writes the tag, the txid and four zero bytes, then previous
     * at offset 13, where node blocks keep their count. The trailer sits at
     * Block.HEADER_SIZE_VALUE and packs only blockSize. That header size must be at least 21 so
     * previous ends before the trailer.
     */
    public static byte[] buildHeaderBlock(byte op, long txid, long previous, short blockSize) {
        int headerSize = Block.HEADER_SIZE_VALUE;
        byte[] data = new byte[headerSize + trailerSize];

        ByteStream stream = ByteStream.wrap(data);

        stream.writeByte(op);
        stream.writeLong(txid);
        stream.writeInt(0);
        stream.writeLong(previous);

        long req_size = KeyCodec.pack(blockSize, 0, 0, 0, 0);
        stream.setPos(headerSize);

        stream.writeLong(req_size);
        return stream.data;
    }

    /**
     * Keeps the 24-byte header, then rewrites 2 * keyCount + 1 varints as longs from offset 24.
     * Example: keyCount 3 gives 7 longs at bytes 24 to 79, so the trailer-derived size must be at
     * least 80.
     */
    private static byte[] decodeIndexBlock(int size, byte[] bytes_in) {
        byte[] bytes_out = new byte[size];
        System.arraycopy(bytes_in, 0, bytes_out, 0, headerSize);

        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.setPos(13);
        short keyCount = stream.readShort();
        stream.setPos(headerSize);
        int childCount = keyCount + 1 + keyCount;

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes_in);
        byteBuffer.position(headerSize);

        for (int i = 0; i < childCount; i++) {
            long value = VarInt.readVarint(byteBuffer);
            stream.writeLong(value);
        }
        return stream.data;
    }

    /**
     * Copies everything but the trailer; a size below the input length minus 8 makes arraycopy
     * throw, and a larger one leaves trailing zeros.
     */
    private static byte[] resizeBlock(int size, byte[] values) {
        byte[] bytes = new byte[size];
        System.arraycopy(values, 0, bytes, 0, values.length - trailerSize);
        return bytes;
    }

    /**
     * Same copy as resizeBlock, reached by opcode 56 and by opcode 51 when useDirectLongs is
     * false.
     */
    private static byte[] resizeBlockCopy(int size, byte[] values) {
        byte[] bytes = new byte[size];
        System.arraycopy(values, 0, bytes, 0, values.length - trailerSize);
        return bytes;
    }

    /**
     * Copies the header and the fixed key slots, 24 + keys * elemSize bytes, unchanged, then
     * widens the keys + 1 child varints after them to longs. Example: 2 keys with element size 16
     * copy 56 bytes and write 3 longs at bytes 56 to 79.
     */
    private static byte[] expandBlock(long trailer, byte[] bytes_in) {
        int size = KeyCodec.unpackLowCount(trailer);
        int elemSize = KeyCodec.unpackByteCount(trailer);
        byte[] bytes_out = new byte[size];
        ByteStream stream = ByteStream.wrap(bytes_in);
        stream.setPos(13);
        short keys = stream.readShort();

        int p = headerSize + keys * elemSize;

        ByteStream stream2 = ByteStream.wrap(bytes_out);
        stream2.setPos(p);
        System.arraycopy(bytes_in, 0, bytes_out, 0, p);

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes_in);
        byteBuffer.position(p);

        for (int i = 0; i < keys + 1; i++) {
            long value = VarInt.readVarint(byteBuffer);
            stream2.writeLong(value);
        }
        return bytes_out;
    }

    /**
     * Reverses encodeKeyLeaf: keeps the wide header with prev and next and widens keyCount varints
     * to longs from offset 32.
     */
    private static byte[] decodeValueBlock(int size, byte[] bytes_in) {
        byte[] bytes_out = new byte[size];
        System.arraycopy(bytes_in, 0, bytes_out, 0, wideHeaderSize);

        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.setPos(13);
        short keyCount = stream.readShort();
        stream.setPos(wideHeaderSize);

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes_in);
        byteBuffer.position(wideHeaderSize);

        for (int i = 0; i < keyCount; i++) {
            long value = VarInt.readVarint(byteBuffer);
            stream.writeLong(value);
        }
        return stream.data;
    }

    /**
     * Copies the whole input, trailer included, into a zero-filled array that must be at least as
     * long.
     */
    private static byte[] padBlock(int size, byte[] values) {
        byte[] bytes = new byte[size];
        System.arraycopy(values, 0, bytes, 0, values.length);
        return bytes;
    }

    private static byte[] padBlockCopy(int size, byte[] values) {
        byte[] bytes = new byte[size];
        System.arraycopy(values, 0, bytes, 0, values.length);
        return bytes;
    }

    /**
     * Works like encodeKeyLeaf but has no trailer and puts pos in the txid field. Calling flip and
     * then compact keeps the bytes in place and resets the limit to the capacity. The last check
     * throws unless the varints total exactly 8 bytes per key, the only case in which p reaches 32
     * + size * 8.
     */
    private static byte[] encodeKeyLeafRaw(LeafNode2 node, int entity_nodeSize, long pos) {
        int size = node.keys.size();

        ByteBuffer buf = ByteBuffer.allocate(32 + size * Long.BYTES);
        buf.position(32);
        int p = 32;

        for (int i = 0; i < size; i++) {
            byte[] b = VarInt.encodeVarint(((IdxKey) node.keys.get(i)).ptr_entity);
            buf.put(b);
            p += b.length;
        }

        buf.flip();
        buf.compact();

        ByteStream stream = ByteStream.wrap(buf.array());
        stream.writeByte((byte) 55);
        stream.writeLong(pos);
        stream.setPos(13);
        stream.writeShort((short) size);
        stream.writeLong(node.prev);
        stream.writeLong(node.next);

        if (buf.limit() != buf.capacity()) {
            throw new RuntimeException("aaaa");
        }

        if (buf.limit() != buf.array().length) {
            throw new RuntimeException("asd");
        }

        if (p != (buf.array().length)) {
            throw new RuntimeException("zzz");
        }

        return buf.array();
    }

    /**
     * Sizes the array as 32 + 16 * keys + 8, which is 8 bytes for each key and each of the keys +
     * 1 pointers. It writes key varints, then child varints, after the wide header, with pos as
     * txid and no trailer. Example: 3 keys give 88 bytes; any space the varints leave unused stays
     * zero.
     */
    private static byte[] encodeIndexNodeRaw(BranchNode node, int entity_nodeSize, long pos) {
        var keys = node.keys;
        ArrayList<Long> childPtrs = node.childPtrs;

        final int childCount = keys.size();
        final int valueCount = childPtrs.size();

        int dataSize = 32 + ((childCount << 4) + 8);
        byte[] bytes_out = new byte[dataSize];
        ByteStream stream = ByteStream.wrap(bytes_out);
        stream.writeByte((byte) 50);
        stream.writeLong(pos);
        stream.setPos(13);
        stream.writeShort((short) childCount);
        ByteBuffer buf = ByteBuffer.wrap(bytes_out);

        buf.position(wideHeaderSize);

        for (int i = 0; i < childCount; i++) {
            buf.put(VarInt.encodeVarint(((IdxKey) node.keys.get(i)).ptr_entity));
        }

        for (int i = 0; i < valueCount; i++) {
            buf.put(VarInt.encodeVarint(childPtrs.get(i)));
        }

        buf.flip();
        return (buf.array());
    }
}
