/*
 * Holds one B-tree's root and mediates between its in-memory nodes and the blocks stored in a
 * bucket. Nodes are fetched through bucket.cache at the tree's rootTimestamp and decoded by
 * NodeBuilder. New nodes get a position from allocatePage and are recorded in the NodeRecorder's
 * PageMap. The storage and bucket fields are not set by the constructor and must be assigned
 * before loadAt or load builds the BTree and picks the root. After that, the root is snapshotted
 * as a RootCopy so reloadRoot can commit the recorded pages and re-snapshot, and rollbackRoot can
 * restore the last snapshot.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.block2.StorageAccess;
import com.evnovo.kvs.btree.BTree;
import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.cache.NodeRecorder;
import com.evnovo.kvs.cache.PageMap;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.ds.exception.KvsControllerException;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.kv.cursor.ContextCopier;

import java.io.IOException;

public class TreeController {

	/**
	 * Snapshot of the root made by refreshRootCopy, holding its position and serialised block,
	 * which rollbackRoot uses to rebuild the root.
	 */
	public static class RootCopy {
		public long position;
		public Block block;

		public RootCopy(long p, Block block) {
			this.position = p;
			this.block = block;
		}
	}

	public StorageAccess storage;
	public Bucket bucket;
	public BTree cursor;
	public NodeBuilder nodeDecoder;
	public BlockFactory blockFactory;
	public IndexColumn header;
	public IndexSettings config;
	public NodeSizes layout;
	public final ByteLongIntKey pager;
	private NodeRecorder tracker;
	public KeyComparator pageInfo;
	public long rootTimestamp = 0;
	public RootCopy rootCopy;
	public static int UNSET_POSITION = -2;
	private ContextCopier nodeSet = new ContextCopier();
	public TreeController root;
	public static final boolean ENABLED = true;

	public EntityKeyLoader indexer;
	public IndexKeyBuilder keyStore;

	public TreeController(ByteLongIntKey pager_arg, NodeSizes lvl, IndexColumn h,
			IndexSettings cfg) {
		super();
		tracker = new NodeRecorder();
		tracker.pages = new PageMap(this);
		this.pager = pager_arg;

		this.layout = lvl;
		this.header = h;
		this.config = cfg;
		nodeDecoder = new NodeBuilder(this);
		blockFactory = new BlockFactory(cfg.fanout, cfg.nodeSize, cfg.height,
				cfg.depth);
	}

	public PageMap getTracker() {
		return tracker.pages;
	}

	public void addListener(Node2 node) {
		tracker.recordLoad(node);
	}

	public void removeListener(Node2 node) {
		tracker.recordInsert(node);
	}

	/**
	 * The size getters read the configuration under other names: page size is fanout, leaf size is
	 * height, inner size is nodeSize and level size is depth. The slot getters read NodeSizes
	 * instead.
	 */
	public int getPageSize() {
		return (config.fanout);
	}

	public int getLeafSize() {
		return (config.height);
	}

	public int getInnerSize() {
		return (config.nodeSize);
	}

	public int getLevelSize() {
		return (config.depth);
	}

	public int getHeaderSize() {
		return (8);
	}

	private short getFanoutLimit() {
		return (short) (header.fanoutLimit);
	}

	public int getSlotCount() {
		return layout.getNodeSize();
	}

	public int getLeafSlots() {
		return layout.getHalfSize();
	}

	public int getInnerSlots() {
		return layout.getFactor();
	}

	public Bucket getBucket() {
		return bucket;
	}

	public long currentTimestamp() {
		return bucket.getId();
	}

	public void updateRootPosition() {
		header.rootPosition = rootPosition();
	}

	/**
	 * Maps a node type byte to the size used when reading or allocating the node. Types 55, 56, 61
	 * and 62 use getLeafSlots, and types 50, 51 and 60 use getSlotCount. Any other type throws.
	 */
	public int nodeSize(int type) {
		if (type == 56) {
			return getLeafSlots();
		} else if (type == 55) {
			return getLeafSlots();
		} else if (type == 50) {
			return getSlotCount();
		} else if (type == 51) {
			return getSlotCount();
		} else if (type == 60) {
			return getSlotCount();
		} else if (type == 61) {
			return getLeafSlots();
		} else if (type == 62) {
			return getLeafSlots();
		} else {
			throw new RuntimeException("unknown type: " + type);
		}
	}

	public Node2 newRootNode() {
		LeafNode2 rt = (LeafNode2) newNode();
		// The new root is not allocated here; its position stays at UNSET_POSITION (-2).
		rt.blockPtr = this.UNSET_POSITION;
		return rt;
	}

	/**
	 * The first argument, not the second, replaces header.rootPosition when non-null. A position
	 * of -1 gives a fresh, unallocated root. Otherwise the second argument becomes rootTimestamp
	 * and the root is loaded through loadNodeAtRoot. Unlike loadAt, no RootCopy or context copy is
	 * made.
	 */
	public void load(Long root_block_size, Long root_block_pos) {
		cursor = new BTree(this.getInnerSlots(), this);
		if (root_block_size != null) {
			header.rootPosition = root_block_size;
		}
		if (header.rootPosition == -1L) {
			cursor.root = this.newRootNode();
		} else {
			this.rootTimestamp = root_block_pos;
			cursor.root = loadNodeAtRoot(header.rootPosition);
		}
	}

	/**
	 * For an empty tree (root position -1), the new root is allocated at once through writeNode,
	 * so header.rootPosition becomes a real position. The root is then snapshotted and the context
	 * copied, and a negative root position at the end throws.
	 */
	public void loadAt(Long r, long at) {
		this.rootTimestamp = at;
		cursor = new BTree(this.getInnerSlots(), this);

		if (r != null) {
			header.rootPosition = r.longValue();
		}

		if (header.rootPosition == -1L) {
			LeafNode2 rt = (LeafNode2) newNode();
			writeNode(rt);
			cursor.root = rt;
			header.rootPosition = cursor.root.blockPtr;
		} else {
			cursor.root = loadNode(header.rootPosition);
		}

		refreshRootCopy();
		root = nodeSet.copyContext(this);
		if (cursor.root.blockPtr < 0) {
			throw new RuntimeException("(tree.root.position < 0)");
		}
	}

	/**
	 * The order matters. Pages recorded since the last snapshot are committed first, then the
	 * snapshot and context copy are rebuilt from the current root. Only then does rootTimestamp
	 * move to the storage controller's last commit timestamp.
	 */
	public void reloadRoot() {
		storage.commitBatch(this.getTracker());
		refreshRootCopy();
		root = nodeSet.copyContext(this);
		this.rootTimestamp = storage.getController().lastCommitTs;
	}

	/**
	 * Rebuilds the root from the saved block and position and points the header at it. It then
	 * clears every recorded page and records only the restored root, so pending changes below it
	 * leave the PageMap.
	 */
	public void rollbackRoot() {
		if (rootCopy == null) {
			throw new RuntimeException("(root_copy == null)");
		}
		if (cursor.root.blockPtr < 0) {
			throw new RuntimeException("(tree.root.position < 0)");
		}
		if (rootCopy.position < 0) {
			throw new RuntimeException("(tree.root.position < 0)");
		}

		cursor.root = nodeDecoder.createNode(rootCopy.block);
		cursor.root.blockPtr = rootCopy.position;
		header.rootPosition = cursor.root.blockPtr;

		this.getTracker().clear();
		tracker.recordUpdate(cursor.root);
	}

	private void refreshRootCopy() {
		rootCopy = new RootCopy(cursor.root.blockPtr, createRootBlock());
		if (rootCopy.position < 0) {
			throw new RuntimeException("(tree.root.position < 0)");
		}
	}

	/**
	 * Serialises the root only. Types 50, 51, 55 and 56 each use their own BlockFactory method and
	 * slot count, all with -1 as the last argument. A root of type 60, 61 or 62 throws here,
	 * although nodeSize accepts those types.
	 */
	public Block createRootBlock() {
		Block aBlockData;
		final Node2 aNode = cursor.root;
		if (aNode.getType() == 50) {
			aBlockData = blockFactory.createBranchBlock(
					(BranchNode) aNode,
					getSlotCount(), -1);
		} else if (aNode.getType() == 51) {
			aBlockData = blockFactory.createLeafBlock((LeafNode) aNode,
					getSlotCount(), -1);
		} else if (aNode.getType() == 55) {
			aBlockData = blockFactory.createOverflowBlock((LeafNode2) aNode,
					getLeafSlots(), -1);
		} else if (aNode.getType() == 56) {
			aBlockData = blockFactory.createDataBlock((ValueLeafNode) aNode,
					getLeafSlots(), -1);
		} else {
			throw new RuntimeException("wrong type");
		}
		return aBlockData;
	}

	public byte[] getValue(AKey k) {
		return cursor.root.get(k);

	}

	public void removeKey(AKey k) {
		cursor.root.remove(k);
	}

	public void insertKey(AKey k) {
		cursor.root.put(k, null);
	}

	public void putValue(AKey k, byte[] v) {
		cursor.root.put(k, v);
	}

	public Node2 currentNode() {
		return cursor.root;
	}

	public long rootPosition() {
		return cursor.root.blockPtr;
	}

	public void printTree() {
		System.out.println(cursor);
	}

	public Node2 nodeAt(long block_pos) {
		return tracker.getNode(block_pos);
	}

	/**
	 * Prefers the node recorded in the PageMap, so pending in-memory changes are seen. Only a miss
	 * goes to storage, and position -1 throws before any lookup.
	 */
	public Node2 nodeOrLoad(long block_pos) {
		if (block_pos == -1) {
			throw new RuntimeException("(position == -1)");
		}
		Node2 node = tracker.getNode(block_pos);
		if (node == null) {
			node = loadNode(block_pos);
		}

		return node;
	}

	public Node2 loadCurrent(long bree_position) {
		return loadNodeAt(bree_position, this.rootTimestamp);
	}

	public Node2 loadNode(long bree_position) {
		return loadNodeAt(bree_position, this.rootTimestamp);
	}

	/**
	 * Zero is the field's initial value, so this requires load to have set rootTimestamp first. A
	 * value of -1 is refused as well.
	 */
	public Node2 loadNodeAtRoot(long pos) {
		long ts = this.rootTimestamp;
		if (ts == 0) {
			throw new RuntimeException("(root_load_timestamp == 0)");
		}
		if (ts == -1) {
			throw new RuntimeException("(root_load_timestamp == -1)");
		}
		return loadNodeAt(pos, ts);
	}

	/**
	 * A block whose seqNo is newer than tsm is rejected with EC_BLOCK_EXPIRED, for example tsm 10
	 * with seqNo 12. Otherwise the block is decoded and the node's position is set from the
	 * argument.
	 */
	private Node2 loadNodeAt(long bree_position, long tsm) {
		Node2 node = null;
		Block d = bucket.cache.findOrLoad(this, bree_position, tsm);
		if (d != null) {
			// a block newer than the requested timestamp cannot be used
			if (tsm < d.seqNo) {
				throw new KvsControllerException(ErrorCode.EC_BLOCK_EXPIRED);
			} else {
				node = nodeDecoder.createNode(d);
				node.blockPtr = bree_position;
			}
		} else {
			throw new RuntimeException(
					"block==null, cannot find block in the bucket");
		}
		return node;
	}

	/**
	 * Nothing is stored here. The node gets a freshly allocated position of nodeSize bytes and is
	 * recorded in the PageMap that reloadRoot later passes to commitBatch. An IOException is
	 * rethrown unchecked.
	 */
	public void writeNode(Node2 anode) {
		try {
			int node_size = nodeSize(anode.getType());
			if (node_size <= 0) {
				System.out
						.println("anode.get_type(): " + anode.getType());
				throw new RuntimeException("node_size: " + node_size);
			}
			anode.blockPtr = bucket.cache.allocatePage(node_size);
			tracker.recordUpdate(anode);
		} catch (IOException e) {
			throw new RuntimeException("cannot write new node", e);
		}
	}

	/**
	 * A fanout of 11 selects LeafNode2, and any other fanout selects ValueLeafNode.
	 */
	private Node2 newNode() {
		Node2 node = null;
		if (config.fanout == 11) {
			node = new LeafNode2(this);
		} else {
			node = new ValueLeafNode(this);
		}
		return node;
	}

	public void addIndexKey(IdxKey idk) {
		indexer.loadKey(idk);
	}

	public void setDirty(boolean value) {
		indexer.lazyValues = value;
	}
}
