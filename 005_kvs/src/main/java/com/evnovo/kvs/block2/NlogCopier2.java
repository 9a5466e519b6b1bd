/*
 * Encodes the changed nodes of one tree into a BlockBuffer as data records, then appends a root
 * record for that tree. For each PositionMap entry it picks a block type from the operation type
 * and encodes the node or chain header with BlockCodec or the tree's BlockFactory, as
 * BlockCodec.blockMode decides. It then wraps the result with a NodeInfo header, queues it and
 * advances buf.endPos. Chain heads for two free-table slots come from store.writer.getOrCreate and
 * are advanced in place, so a later copier for the same bucket and slot sees the moved head.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.block.MetaBlock;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.WideBranchNode;
import com.evnovo.kvs.records.DataRecord;
import com.evnovo.kvs.records.FullRecord;
import com.evnovo.kvs.records.NodeInfo;
import com.evnovo.kvs.trace.PositionMap;
import com.evnovo.kvs.trace.PositionRecord;

import java.io.IOException;
import java.util.Map;

public final class NlogCopier2 {
    /** destination store */
    private PageStore store;

    /** snapshot rv-tree key */
    private ByteLongIntKey key;

    /** source rv-tree with a list of entries */
    private PositionMap source;

    /** snapshot rv-tree timestamp */
    private long ts;

    /** encoder for source tree data */
    private BlockFactory encoder;

    private Bucket header;

    /**
     * offsets holds the head of the key-count slot's chain, used by type 5; lengths holds the
     * page-count slot's head, shared by types 6 and 12. Both are set only when NlogCopier.enabled
     * is true.
     */
    private CacheIndex.Slot offsets;
    private CacheIndex.Slot lengths;

    public NlogCopier2(PageStore store, ByteLongIntKey key, PositionMap source, long ts) {
        this.store = store;
        this.key = key;
        this.source = source;
        this.ts = ts;
        this.encoder = source.store.blockFactory;
        this.header = source.store.blockCache.blocks;
    }

    /** copies committed data to new nlog */
    public final void copyEntries(BlockBuffer buf) throws IOException {
        if(NlogCopier.enabled) {
            int fcount1 = source.store.typeInfo.getKeyCount();
            int fcount2 = source.store.typeInfo.getPageCount();
            header.freeTable.markUsed(fcount1);
            header.freeTable.markUsed(fcount2);

            offsets = store.writer.getOrCreate(header.getBucketId(), fcount1);
            lengths = store.writer.getOrCreate(header.getBucketId(), fcount2);
        }

        for(Map.Entry<Long, PositionRecord> entry : source.entries.entrySet()) {
            PositionRecord op = entry.getValue();
            // A zero position throws here; records already queued for earlier entries stay in the
            // buffer.
            if(op.position == 0) {
                throw new RuntimeException("create_nlog_copy, op.position == 0, header");
            }


            int blockType = -1;
            byte[] result = null;

            BTree tree = source.store;

            // Types 5, 6 and 12 write a chain header whose next field is the current head, then
            // move the head to this entry's position. With head 100 and op.position 500, the block
            // links to 100 and the head becomes 500, so the chain runs from newest to oldest.
            if(op.type == 5) {
                blockType = 60;
                int fcount = tree.typeInfo.getKeyCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeHeaderBlock((byte) blockType, ts, offsets.offset, (short)fcount);
                }
                else {
                    MetaBlock block = BlockFactory.newMetaBlock(fcount);
                    block.next = offsets.offset;
                    block.offset = ts;
                    block.write();
                    result = block.data;
                }
                offsets.offset = op.position;

            }
            else if(op.type == 6) {
                blockType = 61;
                int fcount = tree.typeInfo.getPageCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeHeaderBlock((byte) blockType, ts, lengths.offset, (short)fcount);
                }
                else {
                    MetaBlock block = BlockFactory.newMarkBlock(fcount);
                    block.next = lengths.offset;
                    block.offset = ts;
                    block.write();
                    result = block.data;
                }
                lengths.offset = op.position;
            }
            else if(op.type == 12) {
                blockType = 62;
                int fcount = tree.typeInfo.getPageCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeHeaderBlock((byte) blockType, ts, lengths.offset, (short)fcount);
                }
                else {
                    MetaBlock block = BlockFactory.newFreeBlock(fcount);
                    block.next = lengths.offset;
                    block.offset = ts;
                    block.write();
                    result = block.data;
                }
                lengths.offset = op.position;
            }
            else if(op.type == 8 ||
               op.type == 9) {
                // Types 8/9 and 1/3 encode branch nodes sized by the tree's key count; types 10/11
                // and 2/4 encode leaf pages and nodes sized by its page count. op.node must be of
                // the class each branch casts to.
                blockType = 51;
                short num = (short) tree.typeInfo.getKeyCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeVarBlock((WideBranchNode) op.node, ts, num);
                }
                else {
                    result = encoder.encodeWideNode((WideBranchNode) op.node, num, ts).data;
                }
            }
            else if(op.type == 1 ||
              op.type == 3) {
                blockType = 50;
                short num = (short) tree.typeInfo.getKeyCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeIndexBlock((BranchNode) op.node, ts, num);
                }
                else {
                    result = encoder.encodeBranchNode((BranchNode) op.node, num, ts).data;
                }
            }
            else if(op.type == 10 ||
                    op.type == 11) {
                blockType = 56;
                short num = (short) tree.typeInfo.getPageCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeMixedBlock((LeafPage) op.node, ts, num);
                }
                else {
                    result = encoder.encodeListNode((LeafPage) op.node, num, ts).data;
                }
            }
            else if(op.type == 2 ||
                    op.type == 4) {
                blockType = 55;
                short num = (short) tree.typeInfo.getPageCount();

                if(BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
                    result = BlockCodec.encodeEntryBlock((LeafNode) op.node, ts, num);
                }
                else {
                    result = encoder.encodeLeafNode((LeafNode) op.node, num, ts).data;
                }
            }
            
            if(op.type == 7) {
                throw new RuntimeException("header");
            }


            // The earlier record for the same bucket and position, if any, supplies info.prev
            // through its start; otherwise prev stays -1.
            LongPairKey logKey = new LongPairKey(header.getBucketId(), op.position);
            LogLocation oldEntry = store.findEntry(logKey);
            // record meta: key position and the previous position of the same key
            NodeInfo info = new NodeInfo();

            info.ptr = ts;
            info.prev = -1L;
            if(oldEntry != null) {
                info.prev = oldEntry.start;
            }
            info.next = header.getBucketId();
            info.length = op.position;
            info.setFlags(blockType,
                    BlockCodec.blockMode,
                    result.length);

            DataRecord rec = new DataRecord(info, result);
            rec.serialize();
            long newPosition = rec.info.ptr;
            // The start skips the 39-byte header that LogHolder.readUndefinedRecord reads
            // (1+8+8+8+2+8+4), so it points at the block itself. A record queued at endPos 1000
            // gets start 1039, and endPos then grows by the whole serialized record.
            LogLocation location = new LogLocation(buf.endPos + 39L, rec.info.flags, newPosition);
            buf.offsetIndex.put(logKey, location);
            buf.pendingBlocks.add(rec.data);
            buf.endPos += rec.data.length;
            Datastore2.maybeCrash();

        }
        Datastore2.maybeCrash();

        Datastore2.maybeCrash();
        // The map is emptied, so a second copyEntries on it would write only the root record.
        source.entries.clear();
        long newTs = ts;
        BTree src = source.store;

        // The root position is refreshed before it is read. keyPositions then maps the tree key,
        // whose kind byte is taken from the written root record, to that position.
        src.updateRootPosition();
        byte tree = key.getFirst();
        long obj = key.getSecond();
        short root = (short) key.getThird();
        long rootPos = src.rootPosition();
        FullRecord rootrec = new FullRecord(tree, newTs, obj, root, rootPos);

        ByteLongIntKey rootKey = new ByteLongIntKey(rootrec.kind, obj, root);
        buf.pendingBlocks.add(rootrec.data);
        buf.keyPositions.put(rootKey, rootPos);
        buf.endPos += rootrec.data.length;
        // With BTree.USE_TIMESTAMP set, the tree records ts as the time its root was loaded.
        if(BTree.USE_TIMESTAMP) {
            source.store.rootLoadTimestamp = ts;
        }
    }
}
