/*
 * Writes a commit's dirty pages from a PageMap as log records, then records the new root. flush
 * encodes each page entry into a Payload. It either appends that Payload to the coordinator's log
 * file and indexes its offset in coordinator.store.offsets, or collects it in a SegmentWriter when
 * one was supplied. Only after every block does it add the root pointer record and set the
 * datastore's rootTimestamp to this writer's txid. Free-space header blocks form two chains
 * through lastLeafPointer and lastNodePointer, with each new header pointing to the position
 * written before it.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.block.DataBlock;
import com.evnovo.kvs.block.IndexBlock;
import com.evnovo.kvs.block.LeafBlock;
import com.evnovo.kvs.block.ValueBlock;
import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.cache.PageEntry;
import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.datastore.FaultInjector;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.record.ExtendedRecord;
import com.evnovo.kvs.record.NodeInfo;
import com.evnovo.kvs.record.Payload;

public class CheckpointWriter {

    public static final boolean ENABLED = true;
    private CommitCoordinator coordinator;
    private PageMap log;
    /**
     * The commit txid, stamped into every block header and record that this writer produces.
     */
    private long logOffset;
    private BlockFactory blockFactory;
    private Bucket bucket;
    // when set, the commit is collected here instead of being appended to the log
    private SegmentWriter segment;


    /**
     * Chain heads that writeLogBlocks acquires from the coordinator's tracker. Type 5 headers link
     * through the first, types 6 and 12 through the second, and each write moves its head to its
     * own position.
     */
    private AllocationCache.Allocation lastLeafPointer;
    private AllocationCache.Allocation lastNodePointer;


    /**
     * The txid becomes logOffset; blockFactory and bucket are taken from the log's datastore once,
     * at construction.
     */
    public CheckpointWriter(CommitCoordinator coordinator, PageMap log, long txid) {
        this.coordinator = coordinator;
        this.log = log;
        this.logOffset = txid;
        this.blockFactory = log.datastore.blockFactory;
        this.bucket = log.datastore.getBucket();
    }

    public CheckpointWriter(CommitCoordinator coordinator, PageMap log, long txid, SegmentWriter segment) {
        this(coordinator, log, txid);
        this.segment = segment;
    }


    /**
     * Blocks go first so the root pointer record follows every block of this commit; the timestamp
     * is published last.
     */
    public void flush() {
        writeLogBlocks();
        writeRootPointer();
        log.datastore.rootTimestamp = logOffset;
    }

    /**
     * Reserves the slot and leaf-slot counts in the bucket's free list and acquires both chain
     * heads before encoding anything, since type 5, 6 and 12 entries read them. Entries are
     * written in the PageMap's iteration order, which fixes the order of each chain, and the map
     * is cleared only after all of them.
     */
    private void writeLogBlocks() {
        int slotS = log.datastore.getSlotCount();
        int leafS = log.datastore.getLeafSlots();

        bucket.freeList.markUsed(slotS);
        bucket.freeList.markUsed(leafS);

        lastLeafPointer = coordinator.tracker.acquire(bucket.getId(), slotS);
        lastNodePointer = coordinator.tracker.acquire(bucket.getId(), leafS);

        // The free list must have nothing pending here; otherwise the commit aborts before writing
        // any block.
        if (bucket.freeList.list.pending > 0) {
            throw new RuntimeException("(cnt > 0)");
        }

        // sizeA and sizeB hold the reserved counts only while the entries are written and are
        // reset to zero afterwards.
        bucket.freeList.list.sizeA = slotS;
        bucket.freeList.list.sizeB = leafS;

        for (var entry : log.entries.entrySet()) {
            var op = entry.getValue();


            long bucketId = bucket.getId();
            LongPairKey blockKey = new LongPairKey(bucketId, op.position);

            var buf = buildLogRecord(op, blockKey);

            registerOffset(bucketId, op.position, buf);

            // A possible crash point after each record, before the PageMap is cleared.
            FaultInjector.maybeInjectCrash();
        }

        FaultInjector.maybeInjectCrash();
        FaultInjector.maybeInjectCrash();

        log.clear();

        bucket.freeList.list.sizeA = 0;
        bucket.freeList.list.sizeB = 0;
    }

    private IndexBlock createNodeBlock(int blockSize) {
        var _n = blockFactory.createIndexBlock(blockSize);
        return _n;
    }

    private IndexBlock createLeafBlock(int blockSize) {
        var _n = blockFactory.createMetaBlock(blockSize);
        return _n;
    }

    private IndexBlock createSimpleBlock(int blockSize) {
        var _n = blockFactory.createFreeBlock(blockSize);
        return _n;
    }

    private LeafBlock encodeValueBlock(LeafNode node, int slotSize, long txid) {
        var data_block = blockFactory.createLeafBlock(node, slotSize, txid);
        return data_block;
    }

    private LeafBlock encodeIndexBlock(BranchNode index_node, int slotS, long txid) {
        var branch = blockFactory.createBranchBlock(index_node, slotS, txid);
        return branch;
    }

    private DataBlock encodeLeafBlock(LeafNode2 ke_node, int slotS, long txid) {
        var data_block = blockFactory.createOverflowBlock(ke_node, slotS, txid);
        return data_block;
    }

    private ValueBlock encodeMixedBlock(ValueLeafNode v2_node, int slotS, long txid) {
        var data_block = blockFactory.createDataBlock(v2_node, slotS, txid);
        return data_block;
    }


    /**
     * Chooses a block type and encoding from op.type, using BlockSerializer when blockMode is
     * KIND_INNER_A and BlockFactory blocks otherwise; position 0 is rejected. The result is a
     * tag-75 Payload whose NodeInfo carries the txid, the offset of the previous version of the
     * same (bucket, position) block or -1, and the packed type, mode and length.
     */
    private Payload buildLogRecord(PageEntry op, LongPairKey blockKey) {
        if (op.position == 0L) {
            throw new RuntimeException("create_nlog_copy, op.position == 0, header");
        }
        var datastore = log.datastore;

        byte blockType = -1;
        byte[] encoded_block = null;

        // header
        if (op.type == 5) {
            blockType = Block.TYPE_FREE;

            int slotS = datastore.getSlotCount();
            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {


                encoded_block = BlockSerializer.buildHeaderBlock(blockType, logOffset, lastLeafPointer.value, (short) slotS);
            } else {
                var free = createSimpleBlock(slotS);
                free.nextFree = lastLeafPointer.value;
                free.seqNo = logOffset;
                free.encode();

                encoded_block = free.data;
            }


            // Advances the chain so the next type 5 header points back to this one. Example:
            // headers at positions 40 and then 70 store the acquired value and 40 respectively.
            lastLeafPointer.value = op.position;

        } else if (op.type == 6) {
            blockType = Block.TYPE_INDEX;

            int leafSlotS = datastore.getLeafSlots();
            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {
                encoded_block = BlockSerializer.buildHeaderBlock(blockType, logOffset, lastNodePointer.value, (short) leafSlotS);
            } else {
                var xmeta = createNodeBlock(leafSlotS);
                xmeta.nextFree = lastNodePointer.value;
                xmeta.seqNo = logOffset;
                xmeta.encode();

                encoded_block = xmeta.data;
            }


            // Types 6 and 12 share this chain, so their headers interleave in one sequence.
            lastNodePointer.value = op.position;

        } else if (op.type == 12) {
            blockType = Block.TYPE_META;

            int leafSlotS = datastore.getLeafSlots();
            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {

                encoded_block = BlockSerializer.buildHeaderBlock(blockType, logOffset, lastNodePointer.value, (short) leafSlotS);
            } else {
                var xmeta = createLeafBlock(leafSlotS);
                xmeta.nextFree = lastNodePointer.value;
                xmeta.seqNo = logOffset;
                xmeta.encode();
                encoded_block = xmeta.data;
            }

            lastNodePointer.value = op.position;

        } else if (op.type == 1 || op.type == 3) {
            blockType = Block.TYPE_NODE_DATA;


            int slotS = (short) datastore.getSlotCount();
            BranchNode index_node = (BranchNode) op.node;

            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {
                encoded_block = BlockSerializer.encodeIndexNode(index_node, logOffset, (short) slotS, datastore.config);
            } else {
                var branch2 = encodeIndexBlock(index_node, slotS, logOffset);
                encoded_block = branch2.data;
            }
        } else if (op.type == 10 || op.type == 11) {
            blockType = Block.TYPE_VALUE;


            int leafSlotS = (short) datastore.getLeafSlots();
            ValueLeafNode v2_node = (ValueLeafNode) op.node;

            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {
                encoded_block = BlockSerializer.encodeMixedNode(v2_node, logOffset, (short) leafSlotS, datastore.config);
            } else {

                var data_block = encodeMixedBlock(v2_node, leafSlotS, logOffset);
                encoded_block = data_block.data;
            }

        } else if (op.type == 8 || op.type == 9) {
            blockType = Block.TYPE_NODE_LEAF;

            // leaf block header
            int slotS = (short) datastore.getSlotCount();
            LeafNode v1_node = (LeafNode) op.node;
            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {
                encoded_block = BlockSerializer.encodeValueNode(v1_node, logOffset, (short) slotS, datastore.config);
            } else {
                var ex = encodeValueBlock(v1_node, slotS, logOffset);
                encoded_block = ex.data;
            }


        } else if (op.type == 2 || op.type == 4) {
            blockType = Block.TYPE_DATA;


            // leaf block header
            // slot size
            int slotS = (short) datastore.getLeafSlots();
            LeafNode2 keyleaf_node = (LeafNode2) op.node;
            if (BlockSerializer.blockMode == NodeInfo.KIND_INNER_A) {
                encoded_block = BlockSerializer.encodeKeyLeaf(keyleaf_node, logOffset, (short) slotS, datastore.config);
            } else {
                var ke_block = encodeLeafBlock(keyleaf_node, slotS, logOffset);
                encoded_block = ke_block.data;
            }

        }

        if (op.type == 7) {
            throw new RuntimeException("wrong op type");
        }

        RecordVersions old = coordinator.getBlock(blockKey);

        long prevValue;
        if (old != null) {
            prevValue = old.offset;
        } else {
            prevValue = -1;
        }

        long bufid = bucket.getId();
        long position = op.position;
        int bytesSize = NodeInfo.pack(blockType, BlockSerializer.blockMode, encoded_block.length);

        var h = new NodeInfo(logOffset, prevValue, bufid, position, bytesSize);
        return new Payload((byte) 75, h, encoded_block);
    }


    /**
     * Rejects negative positions. With a segment the record is only collected. Otherwise it is
     * appended to the log file and its RecordVersions is stored under (bucket, position) in
     * coordinator.store.offsets.
     */
    private RecordVersions registerOffset(long bufid, long rop_position, Payload buf_in) {
        if (rop_position < 0L) {
            throw new RuntimeException("(position < 0) " + rop_position);
        }

        long node_txid = buf_in.node.low;
        if (segment != null) {
            segment.putEntry(new LongPairKey(bufid, rop_position), buf_in, node_txid);
            return null;
        }


        long txid = coordinator.logFile.getLength();
        // The stored offset is the log length before the append plus 37, the same shift
        // SegmentWriter.putEntry applies, so both paths record offsets alike. The check requires
        // the log to be at least 91 bytes long already.
        long offset = txid + 37L;

        if (offset < 128L) {
            throw new RuntimeException("(offset < 128)");
        }

        RecordVersions tmp7 = new RecordVersions(offset, buf_in.node.level, node_txid);
        byte[] data = buf_in.toBytes();
        coordinator.logFile.appendBytes(data);

        LongPairKey blockKey = new LongPairKey(bufid, rop_position);
        coordinator.store.offsets.put(blockKey, tmp7);
        return tmp7;
    }


    /**
     * Refreshes the root position, then builds a tag-76 record. It holds the pager key, the new
     * root position, this txid, and the high field of the previous root record, or -1 when there
     * is none. With a segment the record is only collected; otherwise it is appended and then
     * registered through putEntry.
     */
    private void writeRootPointer() {
        var datastore = log.datastore;
        datastore.updateRootPosition();
        // current root
        ByteLongIntKey id = log.datastore.pager;
        byte bar_id = id.getFirst();
        long foo_id = id.getSecond();
        short inner_block_size = (short) id.getThird();

        ExtendedRecord prev_root_pointer = coordinator.getEntry(id);

        long prev_offset_value;
        if (prev_root_pointer != null) {
            prev_offset_value = prev_root_pointer.high;

        } else {
            prev_offset_value = -1;
        }


        long rootPosition = datastore.rootPosition();


        ExtendedRecord root_pointer = new ExtendedRecord((byte) 76, logOffset, prev_offset_value, bar_id, foo_id, inner_block_size, rootPosition);


        if (segment != null) {
            segment.putRootPointer(new ByteLongIntKey(root_pointer.flags, foo_id, inner_block_size), root_pointer);
            return;
        }

        byte[] bytes_in = root_pointer.toBytes();

        coordinator.logFile.appendBytes(bytes_in);

        if (bytes_in[0] == 0) {
            throw new RuntimeException("root_pointer.inner_block_data[0] == 0");
        }

        // The key takes its first field from root_pointer.flags rather than from the pager's first
        // field, matching the segment path above.
        ByteLongIntKey e = new ByteLongIntKey(root_pointer.flags, foo_id, inner_block_size);

        coordinator.putEntry(e, root_pointer);

    }


}
