/*
 * Builds a second BTree that reuses the source's storage, block bucket, config, comparator, layout
 * and root timestamp. The new tree gets its own block reader, position map and root node, all
 * bound to the new tree.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.cursor.BlockReader;
import com.evnovo.kvs.cursor.KeyComparator;
import com.evnovo.kvs.cursor.NodeLayout;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.page.TreeConfig;
import com.evnovo.kvs.trace.PositionMap;

public final class BtreeCloner {
	/**
	 * Builds a new tree over the same storage, configuration and root block
	 * as src.
	 */
	public static BTree copyBtree(BTree src) {
		CommitFacade dstCache = src.blockCache.storage;
		Bucket dstStore = src.blockCache.blocks;
		PropertyDef dstConf = src.config;
		KeyComparator dstCom = src.nodeTypes;
		NodeLayout mc_sizes = src.typeInfo;
		final int value_size = mc_sizes.getValueSize();
		long ts = src.rootLoadTimestamp;

		// The BlockReader and PositionMap take dst as an argument, so they are created after dst
		// and not shared with src.
		BTree dst = new BTree(mc_sizes, dstConf);
		dst.blockCache = new BlockReader(dstCache, dstStore, dst);
		dst.target = new PositionMap(dst);
		dst.nodeTypes = dstCom;
		dst.rootLoadTimestamp = ts;

		Block b = src.root.block;
		long blockId = src.root.position;
		// The root is rebuilt from the source root's block and given the source root's position as
		// its id, so both trees start from the same stored root.
		Node2 n = dst.nodeLoader.createNode(b);
		n.id = blockId;
		n.tree = dst;
		n.comparator = dst.nodeTypes;

		dst.pageSource = new TreeConfig(value_size);
		dst.pageSource.root = n;
		dst.rootLoadTimestamp = ts;
		return dst;
	}
}
