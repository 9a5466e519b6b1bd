package com.evnovo.kvs.copy;

import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.TreeController;

/**
 * Copies index trees, one after the other, into the bucket of its tree copier,
 * starting at stats.startOffset.
 */
public class CopyTarget {
	public TreeCopier tree;
	public CopyStats stats = new CopyStats();

	public CopyTarget(TreeCopier tree) {
		this.tree = tree;
	}

	/**
	 * @return the offset of the copied root in the target bucket
	 */
	public long copyIndex(IndexQuery index) {
		index.seekFirst();
		return copyTree(index.context);
	}

	public long copyTree(TreeController index) {
		long root = stats.startOffset;
		CopyStats2 s = tree.copyTree(index, root);
		stats.startOffset += s.totalSize();
		stats.totalKeys += s.keyCount;
		stats.bfsCount += s.bfsCount;
		stats.bfsInodes += s.inodeCount;
		stats.bfsLeaves += s.leafCount;
		return root;
	}
}
