/*
 * Steps through value leaf nodes one at a time, with direction constants.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.btree.ValueLeafNode;

public interface NodeIterator {
	
	
	public static final int FORWARD=1;
	public static final int BACKWARD=2;
	
	public boolean hasNext();

	public ValueLeafNode next();
		
}
