/*
 * Keeps the root node of a tree whose nodes are stored as fixed-size blocks at positions in a
 * bucket, and forwards get, put and remove to that root. Child nodes are loaded by position
 * through BlockReader at rootLoadTimestamp, except nodes allocated or recorded in the inherited
 * target map, which getNode returns first. open or loadRoot must run before any access, since they
 * create pageSource, and open reads blockCache, so that must be set first. updateRoot saves the
 * root as an encoded block in RootRef, and rollbackRoot rebuilds the root from that block and
 * discards recorded entries.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.block2.NlogCopier;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.kv.cursor.BtreeCloner;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.page.TreeConfig;
import com.evnovo.kvs.page.WideBranchNode;
import com.evnovo.kvs.trace.PositionMap;
import com.evnovo.kvs.trace.PositionRecord;
import com.evnovo.kvs.trace.TypeRecorder;

import java.io.IOException;

public final class BTree extends TypeRecorder
{
	/**
	 * Root snapshot taken by updateRoot: the root position plus its encoded block, which
	 * rollbackRoot decodes back into a node.
	 */
	public static final class RootRef
	{
		public long position;
		public Block block;

		public RootRef(long position, Block block){
			this.position = position;
			this.block = block;
		}
	}

	/**
	 * Id given to the in-memory root that loadRoot builds when there is no stored tree (treeId
	 * -1); this root never gets a real position.
	 */
	public static int DEFAULT_TYPE = -2;

	public PropertyDef config;
	public NodeReader nodeLoader;
	public BlockFactory blockFactory;
	public KeyComparator nodeTypes;
	public BlockReader blockCache;
	public NodeLayout typeInfo;
	public RootRef root;
	public TreeConfig pageSource;
	/**
	 * Read timestamp used by every node load; getNodeAt refuses 0 and -1.
	 */
	public long rootLoadTimestamp = 0;

	/**
	 * Static, so one setting covers all trees; when false, open and restore keep the previous
	 * rootLoadTimestamp.
	 */
	public static boolean USE_TIMESTAMP = true;

	public final long currentTimestamp(){
		return blockCache.blocks.getBucketId();
	}

	/**
	 * Copies the root position into config.treeId, so the stored tree id follows the root after it
	 * has been reallocated.
	 */
	public final void updateRootPosition(){
		this.config.treeId = rootPosition();
	}

	/**
	 * Block size for a node kind: kinds 55, 56, 61 and 62 use the page count, kinds 50, 51 and 60
	 * use the key count, and any other kind throws. For example, a kind-50 node is sized by
	 * typeInfo.getKeyCount().
	 */
	public final int nodeSize(int type){
		int sz = -1;

		if(type == 56){
			sz = typeInfo.getPageCount();
		}else if(type == 55){
			sz = typeInfo.getPageCount();
		}else if(type == 50){
			sz = typeInfo.getKeyCount();
		}else if(type == 51){
			sz = typeInfo.getKeyCount();
		}else if(type == 60){
			sz = typeInfo.getKeyCount();
		}else if(type == 61){
			sz = typeInfo.getPageCount();
		}else if(type == 62){
			sz = typeInfo.getPageCount();
		}else{
			throw new RuntimeException("unknown type: " + type);
		}
		return sz;
	}

	public BTree(NodeLayout layout, PropertyDef config){
		this.typeInfo = layout;
		this.config = config;
		this.nodeLoader = new NodeReader(this);
		this.blockFactory = new BlockFactory(config.order, config.limit, config.count, config.height);
	}

	/**
	 * With treeId -1 the root is a fresh leaf that is not allocated; otherwise the stored root is
	 * read at the given timestamp, which must then be non-null.
	 */
	public final void loadRoot(Long treeId, Long timestamp) throws IOException{
		this.pageSource = new TreeConfig(typeInfo.getValueSize());
		if (treeId != null)
			this.config.treeId = treeId;

		if (this.config.treeId == -1){
			LeafNode root = (LeafNode)createNode();
			root.id = DEFAULT_TYPE;
			this.pageSource.root = root;
		
		}else{
			this.rootLoadTimestamp = timestamp;
			// getNodeAt throws if the timestamp passed in is 0 or -1.
			this.pageSource.root = getNodeAt(this.config.treeId);
		}
	}

	public final void open(Long treeId) throws IOException{
		this.pageSource = new TreeConfig(typeInfo.getValueSize());

		// The read timestamp is the last commit, so nodes written after it are rejected as expired
		// by loadNode.
		if(USE_TIMESTAMP)
			this.rootLoadTimestamp = blockCache.storage.controller.lastCommitTs;
		
		if(treeId != null)
			this.config.treeId = treeId;
		
		// A new root is allocated here so it gets a real position, which then becomes treeId.
		if(this.config.treeId == -1){
			LeafNode root = (LeafNode)createNode();
			this.allocateNode(root);
			this.pageSource.root = root;
			this.config.treeId = this.pageSource.root.id;
		}else{
			this.pageSource.root = getNodeCurrent(this.config.treeId);
		}
		
		// The snapshot is taken before cloning, so rollbackRoot returns to the state as it was
		// opened.
		updateRoot();
		this.iterator = BtreeCloner.copyBtree(this);
		if(pageSource.root.id < 0){
			throw new RuntimeException("(tree.root.position < 0)");
		}
	}


	public final void restore(ByteLongIntKey ref, CommitFacade storage) throws DataStoreException{
		PositionMap map = this.target;
		// The lock on the shared controller makes commits from trees that use the same controller
		// run one at a time.
		synchronized(storage.controller){
			storage.controller.commitEntry(ref, map);
		}
		// The snapshot is taken again after the commit, so a later rollback returns to the
		// committed root, not to the one from open.
		updateRoot();
		this.iterator = BtreeCloner.copyBtree(this);
		if(USE_TIMESTAMP)
			this.rootLoadTimestamp = blockCache.storage.controller.lastCommitTs;
	}


	/**
	 * Needs a snapshot from open or restore. Recorded entries are cleared and then the rebuilt
	 * root is recorded, so getNode returns this object rather than reading storage.
	 */
	public final void rollbackRoot(){
		if(root == null){
			throw new RuntimeException("(root_copy == null)");
		}
		if(pageSource.root.id < 0){
			throw new RuntimeException("(tree.root.position < 0)");
		}
		if(root.position < 0){
			throw new RuntimeException("(tree.root.position < 0)");
		}
		pageSource.root = nodeLoader.createNode(root.block);
		pageSource.root.id = root.position;
		this.config.treeId = pageSource.root.id;
		target.entries.clear();
		
		recordEntry(pageSource.root);
	}

	/**
	 * Only kinds 50, 51, 55 and 56 can be encoded; other kinds throw "wrong type", even where
	 * nodeSize accepts them.
	 */
	private void updateRoot(){
		long pos = pageSource.root.id;
		Node2 current = pageSource.root;

		Block block = null;

		if(current.kind() == 50){
			int node_size = typeInfo.getKeyCount();

			block = blockFactory.encodeBranchNode((BranchNode)current, node_size, -1);
		}else if(current.kind() == 51){
			int node_size = typeInfo.getKeyCount();
			block = blockFactory.encodeWideNode((WideBranchNode)current, node_size, -1);
		}else if(current.kind() == 55){
			int node_size = typeInfo.getPageCount();
			block = blockFactory.encodeLeafNode((LeafNode)current, node_size, -1);
		}else if(current.kind() == 56){
			int node_size = typeInfo.getPageCount();
			block = blockFactory.encodeListNode((LeafPage)current, node_size, -1);
		}else{
			throw new RuntimeException("wrong type");
		}

		this.root = new RootRef(pos, block);
		if(root.position < 0){
			throw new RuntimeException("(tree.root.position < 0)");
		}
	}

	/**
	 * These act on the root node only, through the node's own methods.
	 */
	public final byte[] getValue(AKey key) throws IOException{
		return this.pageSource.root.get(key);
	}

	public final void removeValue(AKey key) throws IOException{
		this.pageSource.root.remove(key);
	}
	public final void putValue(AKey key, byte[] value) throws IOException{
		this.pageSource.root.put(key, value);
	}

	public final long rootPosition(){
		return this.pageSource.root.id;
	}

	/**
	 * A node recorded in target, such as one allocated since the last rollback, takes priority
	 * over the stored copy.
	 */
	public final Node2 getNode(long position) throws IOException{
		Node2 node = null;
		if(position == -1){
			throw new RuntimeException("(position == -1)");
		}
		PositionRecord r = target.entries.get(position);
		if(r != null){
			node = r.node;
		}
		if(node == null){
			node = getNodeCurrent(position);
		}
		return node;
	}

	/**
	 * Uses the same timestamp as getNodeCurrent, so the two give the same result.
	 */
	public final Node2 getNodeLatest(long position) throws IOException{
		Node2 node = this.loadNode(position, this.rootLoadTimestamp);
		return node;
	}
	
	public final Node2 getNodeCurrent(long position) throws IOException{
		return this.loadNode(position, this.rootLoadTimestamp);
	}

	public final Node2 getNodeAt(long position) throws IOException{
		if(this.rootLoadTimestamp == 0){
			throw new RuntimeException("(root_load_timestamp == 0)");
		}
		if(this.rootLoadTimestamp == -1){
			throw new RuntimeException("(root_load_timestamp == -1)");
		}
		Node2 node = this.loadNode(position, this.rootLoadTimestamp);
		return node;
	}

	/**
	 * A block whose offset is greater than the read timestamp is newer than the root view and
	 * throws. For example, timestamp 100 with offset 120 fails, while offset 90 loads.
	 */
	private Node2 loadNode(long position, long timestamp) throws IOException{
		Block block = blockCache.readBlock(position, timestamp);

		if(block == null){
			throw new RuntimeException("(block == null)");
		}else if(timestamp < block.offset){
			throw new RuntimeException("query expired, (root_load_timestamp < block.inc_id)");
		}else{
			Node2 node = nodeLoader.createNode(block);
			node.id = position;
			return node;
		}
	}

	/**
	 * Tries the free table first, only when the cache and NlogCopier are both on; -1 means no free
	 * slot. Otherwise it bumps the bucket size: with size 4096 and node_size 512, the node gets
	 * position 4096 and size becomes 4608.
	 */
	public final void allocateNode(Node2 anode) throws IOException{
		int node_size = nodeSize(anode.kind());
		if(node_size <= 0){
			System.out.println("anode.get_type(): " + anode.kind());
			throw new RuntimeException("node_size: " + node_size);
		}
		BlockReader reader = this.blockCache;
		long position = -1;
		if(reader.useCache && NlogCopier.enabled){
			position = reader.blocks.freeTable.allocate(reader, node_size);
		}
		if(position == -1){
			position = reader.blocks.size.getAndAdd(node_size);
		}
		anode.id = position;
		
		this.recordEntry(anode);
	}
	

	/**
	 * Order 11 gives a LeafNode; any other order gives a LeafPage.
	 */
	private Node2 createNode(){
		Node2 anode = null;

		if(this.config.order == 11){
			anode = new LeafNode(this);
		}else{
			anode = new LeafPage(this);
		}

		return anode;
	}

	BtreeCloner nodeCache = new BtreeCloner();
	/**
	 * Copy made by BtreeCloner.copyBtree after each open and restore.
	 */
	public BTree iterator;
	
}
