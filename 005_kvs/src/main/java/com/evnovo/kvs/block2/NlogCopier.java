/*
 * Writes every entry of a PositionMap into the session log as an encoded block record, then
 * appends a root record for the tree. Each entry's type picks the block kind and encoder,
 * BlockCodec or the store's BlockFactory depending on BlockCodec.blockMode, and each appended
 * record is indexed under (bucket id, node position). Meta blocks of one kind form a chain, each
 * storing the position written before it.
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

public final class NlogCopier {

	private BlockFactory compressor;

	private PositionMap source;
	private ByteLongIntKey keyIndex;
	private long baseOffset;
	private Bucket storage;
	private PageStore session;
	public static boolean enabled = true;

	public NlogCopier(PageStore writerSession, ByteLongIntKey key_chunk, PositionMap nlog, long baseOffset) {
		this.session = writerSession;
		this.keyIndex = key_chunk;
		this.source = nlog;
		this.baseOffset = baseOffset;
		this.compressor = nlog.store.blockFactory;
		this.storage = nlog.store.blockCache.blocks;
	}

	private CacheIndex.Slot headOffset;
	private CacheIndex.Slot tailOffset;
	/**
	 * With enabled set, the head and tail slots are claimed before the loop because the meta-block
	 * branches read and advance their offsets; otherwise headOffset and tailOffset keep whatever
	 * an earlier call left, null at first.
	 */
	public void copyToNewLog() throws IOException {
		if(enabled) {

			int headerT = source.store.typeInfo.getKeyCount();
			int tailT = source.store.typeInfo.getPageCount();
			
			storage.freeTable.markUsed(headerT);
			storage.freeTable.markUsed(tailT);
			
			headOffset = session.writer.getOrCreate(storage.getBucketId(), headerT);
			tailOffset = session.writer.getOrCreate(storage.getBucketId(), tailT);

			// Throws when the free table has pending work, before any record is written; the slot
			// sizes are set only past this check.
			if(storage.freeTable.table.pending > 0) {
				throw new RuntimeException("(cnt > 0)");
			}
			
			storage.freeTable.table.slotSizeA = headerT;
			storage.freeTable.table.slotSizeB = tailT;
		}

		
		for (Map.Entry<Long, PositionRecord> entry : source.entries.entrySet()) {
			PositionRecord op = entry.getValue();

			if (op.position == 0) {
				throw new RuntimeException("create_nlog_copy, op.position == 0, header");
			}

			BTree tree = source.store;

			int entityType = -1;
			byte[] data = null;

			// Each meta block links to the chain's current offset and then becomes it: blocks at
			// 300 then 500 leave the head offset at 500, with block 500 linking to 300.
			if (op.type == 5) {
				entityType = 60;
				int headerType = tree.typeInfo.getKeyCount();

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeHeaderBlock((byte) 60, baseOffset, headOffset.offset, (short) headerType);
				} else {
					MetaBlock block = BlockFactory.newMetaBlock(headerType);
					block.next = headOffset.offset;
					block.offset = baseOffset;
					block.write();
					data = block.data;
				}

				headOffset.offset = op.position;
			} else if (op.type == 6) {
				entityType = 61;
				int markType = tree.typeInfo.getPageCount();

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeHeaderBlock((byte) 61, baseOffset, tailOffset.offset, (short) markType);
				} else {
					MetaBlock block = BlockFactory.newMarkBlock(markType);
					block.next = tailOffset.offset;
					block.offset = baseOffset;
					block.write();
					data = block.data;
				}

				tailOffset.offset = op.position;
			} else if (op.type == 12) {
				entityType = 62;
				int freeType = tree.typeInfo.getPageCount();

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeHeaderBlock((byte) 62, baseOffset, tailOffset.offset, (short) freeType);
				} else {
					MetaBlock block = BlockFactory.newFreeBlock(freeType);
					block.next = tailOffset.offset;
					block.offset = baseOffset;
					block.write();
					data = block.data;
				}

				tailOffset.offset = op.position;
			} else if (op.type == 8
					|| op.type == 9) {
				entityType = 51;
				short blockType = (short) tree.typeInfo.getKeyCount();

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeVarBlock((WideBranchNode) op.node, baseOffset, blockType);
				} else {
					data = compressor.encodeWideNode((WideBranchNode) op.node, blockType, baseOffset).data;
				}
			} else if (op.type == 1
					|| op.type == 3) {
				entityType = 50;

				short blockType = (short) tree.typeInfo.getKeyCount();

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeIndexBlock((BranchNode) op.node, baseOffset, blockType);
				} else {
					data = compressor.encodeBranchNode((BranchNode) op.node, blockType, baseOffset).data;
				}
			} else if (op.type == 2 || op.type == 4) {
				entityType = 55;
				short blockType = (short) tree.typeInfo.getPageCount();
				LeafNode vnode = (LeafNode) op.node;

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeEntryBlock(vnode, baseOffset, blockType);
				} else {
					data = compressor.encodeLeafNode(vnode, blockType, baseOffset).data;
				}
			} else if (op.type == 10
					|| op.type == 11) {
				entityType = 56;
				short blockType = (short) tree.typeInfo.getPageCount();
				LeafPage anodeLeaf = (LeafPage) op.node;

				if (BlockCodec.blockMode == NodeInfo.KIND_FIRST) {
					data = BlockCodec.encodeMixedBlock(anodeLeaf, baseOffset, blockType);
				} else {
					data = compressor.encodeListNode(anodeLeaf, blockType, baseOffset).data;
				}
			}

			// Type 7 is rejected here; a type no branch matched leaves data null, so data.length
			// below throws NullPointerException.
			if (op.type == 7) {
				throw new RuntimeException("header");
			}

			long bucketId = storage.getBucketId();
			LongPairKey local_key = new LongPairKey(bucketId, op.position);

			// An existing record for the same (bucket, position) key supplies the prev link, -1
			// otherwise; the other NodeInfo fields take baseOffset, the bucket id and the node
			// position.
			LogLocation sourceEntry = session.findEntry(local_key);

			NodeInfo attrs = new NodeInfo();
			attrs.ptr = baseOffset;
			attrs.prev = -1;
			if (sourceEntry != null) {
				attrs.prev = sourceEntry.start;
			}
			attrs.next = storage.getBucketId();
			attrs.length = op.position;
			attrs.setFlags(entityType, BlockCodec.blockMode, data.length);

			DataRecord rec = new DataRecord(attrs, data);
			rec.serialize();
			long position = op.position;

			DataRecord rec2 = rec;
			long c_bucketId = bucketId;
			long c_pos = position;

			if (c_pos < 0) {
				throw new RuntimeException("(position < 0) " + c_pos);
			}

			long blockLen = rec2.info.ptr;
			// The indexed location is the log pointer read before append2 plus 39, so it must be
			// read before appending; below 128 it throws.
			long cur_log_pos = session.log.getLogPointer() + 39L;
			if (cur_log_pos < 128L) {
				throw new RuntimeException("(offset < 128)");
			}

			LogLocation location = new LogLocation(cur_log_pos, rec2.info.flags, blockLen);
			byte[] local_buff = rec2.data;

			session.log.append2(local_buff);

			// The index points at the record only after its bytes are appended.
			LongPairKey local_key2 = new LongPairKey(c_bucketId, c_pos);
			session.index.recordIndex.put(local_key2, location);

			Datastore2.maybeCrash();
		}

		Datastore2.maybeCrash();

        Datastore2.maybeCrash();
        // Entries are cleared and slot sizes reset only after the loop, so an exception mid-loop
        // leaves the map intact.
        source.entries.clear();
        storage.freeTable.table.slotSizeA = 0;
        storage.freeTable.table.slotSizeB = 0;
        
		// updateRootPosition runs before rootPosition() so the root record carries the current
		// root; its flags, bucket id and length come from the constructor's keyIndex.
		BTree tree = source.store;
		tree.updateRootPosition();

		byte flags = keyIndex.getFirst();
		long bid = keyIndex.getSecond();
		short block_len = (short) keyIndex.getThird();

		long block_pos = tree.rootPosition();

		FullRecord log_record = new FullRecord(flags, baseOffset, bid, block_len, block_pos);
		session.log.append2(log_record.data);			

		if (log_record.data[0] == 0) {
			throw new RuntimeException("rblock.inner_block_data[0] == 0");
		}

		// The entry is keyed by the record's kind rather than the original flags and stores its
		// checksum.
		ByteLongIntKey local_key = new ByteLongIntKey(log_record.kind, bid, block_len);

		session.putEntry(local_key, log_record.checksum);

		if (BTree.USE_TIMESTAMP) {
			tree.rootLoadTimestamp = baseOffset;
		}
	}
}
