/*
 * Buffers a commit's records in memory and tracks the absolute log offset each would have if the
 * segment were written starting at baseOffset. putEntry and putRootPointer also index their
 * records, as CheckpointWriter's direct-append path does. toBytes joins all chunks in insertion
 * order.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.record.Anchor;
import com.evnovo.kvs.record.ExtendedRecord;
import com.evnovo.kvs.record.Marker;
import com.evnovo.kvs.record.Payload;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SegmentWriter {

    public ArrayList<byte[]> chunks = new ArrayList<>();
    public Map<LongPairKey, RecordVersions> offsets;
    public Map<ByteLongIntKey, ExtendedRecord> rootPointers;
    long baseOffset;
    long currentOffset;

    public SegmentWriter(long baseOffset) {
        this.baseOffset = baseOffset;
        this.currentOffset = baseOffset;
        offsets = new HashMap<>();
        rootPointers = new HashMap<>();
    }

    public void putEntry(LongPairKey key, Payload log, long txId) {
        // The offset is taken before currentOffset advances and is shifted by 37, matching
        // CheckpointWriter.registerOffset.
        RecordVersions prev = new RecordVersions(currentOffset + 37L, log.node.level, txId);
        offsets.put(key, prev);
        byte[] data = log.toBytes();
        chunks.add(data);
        currentOffset += data.length;

    }

    public void appendBlock(Anchor block, long txId) {
        byte[] bytes = block.toBytes();
        chunks.add(bytes);
        currentOffset += bytes.length;
    }

    public void appendRecord(Marker trailer, long txId) {
        byte[] bytes = trailer.toBytes();
        chunks.add(bytes);
        currentOffset += bytes.length;

    }

    public void putRootPointer(ByteLongIntKey id, ExtendedRecord rootRef) {
        byte[] data = rootRef.toBytes();
        chunks.add(data);
        rootPointers.put(id, rootRef);

        currentOffset += data.length;
    }

    public byte[] toBytes() {
        // The total length is the bytes added since construction, and it must fit in an int.
        ByteBuffer buffer = ByteBuffer.allocate((int) (currentOffset - baseOffset));
        for (int i = 0; i < chunks.size(); i++) {
            buffer.put(chunks.get(i));
        }


        return buffer.array();
    }
}
