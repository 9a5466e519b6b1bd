/*
 * Yields every key of every leaf in order. NodeIterator supplies the leaves, and an index tracks
 * the position within the current leaf's keys. advance runs in the constructor and after each key,
 * so hasNext is already known before the next call.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.key.AKey;

import java.util.NoSuchElementException;

public class PageCursor extends KeyCursor {
	private NodeIterator nodes;;
	private LeafNode2 currentNode;
	private int index;

	private boolean hasMore = false;

	public PageCursor(TreeController tree) {
		nodes = new NodeIterator(tree);
		hasMore = advance();
	}
	
	@Override
	public IndexQuery getQuery() {
		return null;
	}


	@Override
	public AKey next() {
		if (!hasNext()) {
			throw new NoSuchElementException("");
		}
		AKey key = currentNode.keys.get(index++);
		hasMore = advance();
		return key;
	}

	@Override
	public boolean hasNext() {
		return hasMore;
	}

	private boolean advance() {

		if (currentNode == null) {
			if (nodes.hasNext()) {
				currentNode = nodes.next();
				index = 0;
			}
		}

		if (currentNode == null) {
			return false;
		}

		// When index reaches the key count, the next leaf is taken from position 0; if there is no
		// next leaf, the cursor is finished.
		boolean atEnd = (index == currentNode.keys.size());

		if (!atEnd) {
			return true;
		} else {
			if (atEnd && nodes.hasNext()) {
				currentNode = nodes.next();
				index = 0;
				return true;
			}
			return false;
		}
	}

}
