/*
 * Builds a second TreeController that shares the source's pager, node sizes, header, settings,
 * storage, bucket, comparator and root timestamp, but has its own BTree and its own root node
 * object. The root is decoded again from the source root's block and given the source root's
 * position, so the copy starts from the same tree state as the source.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.btree.BTree;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.cursor.KeyComparator;
import com.evnovo.kvs.cursor.NodeSizes;
import com.evnovo.kvs.cursor.TreeController;

public class ContextCopier {

	public TreeController copyContext(TreeController source) {
		IndexColumn indexColumn = source.header;
		IndexSettings config = source.config;
		KeyComparator pageInfo = source.pageInfo;
		NodeSizes sizes = source.layout;

		int innerSlots = source.getInnerSlots();
		long rootTimestamp = source.rootTimestamp;
		TreeController copy = new TreeController(source.pager, sizes,
				indexColumn, config);
		copy.storage = source.storage;
		copy.bucket = source.bucket;
		copy.pageInfo = pageInfo;
		copy.rootTimestamp = rootTimestamp;

		// The source's rootCopy must already be set, or this line throws NullPointerException.
		Block rootBlock = source.rootCopy.block;
		long rootPosition = source.rootCopy.position;
		Node2 rootCopy = copy.nodeDecoder.createNode(rootBlock);
		rootCopy.blockPtr = rootPosition;
		copy.cursor = new BTree(innerSlots, copy);
		copy.cursor.root = rootCopy;
		copy.rootTimestamp = rootTimestamp;
		return copy;
	}

}
