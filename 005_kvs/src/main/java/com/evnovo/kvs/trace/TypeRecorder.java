/*
 * Turns node events into PositionMap entries, choosing a type code from the node's kind and the
 * event. Only kinds 50, 51, 55 and 56 are handled, and any other kind throws. Freed nodes are
 * recorded by id with no node, and kinds 50 and 51 share one code on free. target must be assigned
 * before any call.
 */
package com.evnovo.kvs.trace;

import com.evnovo.kvs.page.Node2;

public class TypeRecorder {
	public PositionMap target;

	public final void freeNode(Node2 n) {
		if (n.kind() == 50) {
			target.add(5, n.id, null);
			return;
		}
		if (n.kind() == 51) {
			target.add(5, n.id, null);
			return;
		}
		
		if (n.kind() == 55) {
			target.add(6, n.id, null);
			return;
		}
		if (n.kind() == 56) {
		    target.add(12, n.id, null);
		    return;
		}
		throw new RuntimeException("type: ");
	}

	public final void updateNode(Node2 n) {
    if (n.kind() == 50) {
      target.add(3, n);
      return;
    }
    if (n.kind() == 51) {
      target.add(9, n);
      return;
    }
    
    if (n.kind() == 55) {
      target.add(4, n);
      return;
    }
    if (n.kind() == 56) {
        target.add(11, n);
        return;
      }
    throw new RuntimeException("type: ");
  }
	
	protected final void recordEntry(Node2 n) {
    if (n.kind() == 50) {
      target.add(1, n);
      return;
    }
    if (n.kind() == 51) {
      target.add(8, n);
      return;
    }
    
    if (n.kind() == 55) {
      target.add(2, n);
      return;
    }
    if (n.kind() == 56) {
        target.add(10, n);
        return;
      }
    throw new RuntimeException("type: " + n.kind());
  }
}
