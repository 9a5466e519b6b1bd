/*
 * Gives typed single-key reads and range iteration over one BTree, with iterators created in read
 * mode 2. Each getter takes the tree's monitor and fetches the raw value bytes with getValue. It
 * returns null when the key has no value and otherwise decodes the bytes into the requested type.
 * iterator builds a ForwardIterator or BackwardIterator under the same lock, so construction does
 * not interleave with other code synchronizing on that tree. The returned iterator is then used
 * outside the lock.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.kv.cursor.BackwardIterator;
import com.evnovo.kvs.kv.cursor.ForwardIterator;
import com.evnovo.parcer.ByteParser;
import com.evnovo.parcer.ParcerUtils;
import com.evnovo.kvs.store.print.PrintBtreeTree;

import java.io.IOException;

public class ReadUncommitted {
	/**
	 * Shared tree, and also the lock object for every getter and for iterator.
	 */
	private BTree btree_controller;

	public ReadUncommitted(BTree btree) {
		this.btree_controller = btree;
	}

	/**
	 * Returns only the first stored byte, so any longer value is cut to bb[0].
	 */
	public Byte get_byte(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] bb = null;
				if ((bb = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					return bb[0];
				}
			} catch (IOException ex) {
				// Wraps the IOException's message and its cause, not the IOException itself, into
				// KvException; every getter repeats this pattern.
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public Short get_short(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] bb = null;
				if ((bb = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					return ByteParser.bytes_to_short(bb);
				}
			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public Integer get_int(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] v = null;
				if ((v = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					return ByteParser.bytes_to_int(v);
				}
			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public Float get_float(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] v = null;
				if ((v = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					// Reinterprets the decoded int's bits as an IEEE 754 float, so the stored
					// bytes hold the raw bit pattern rather than a numeric conversion.
					return Float.intBitsToFloat(ByteParser
							.bytes_to_int(v));
				}
			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public Long get_long(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] v = null;
				if ((v = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					return ByteParser.bytes_to_long(v);
				}
			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public Double get_double(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] v = null;
				if ((v = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					// Reinterprets the decoded long's bits as an IEEE 754 double, the same way
					// get_float does with an int.
					return Double.longBitsToDouble(ByteParser
							.bytes_to_long(v));
				}

			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public String get_string(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] v = null;
				if ((v = this.btree_controller.getValue(k)) == null) {
					return null;
				} else {
					return ParcerUtils.bytes_to_string(v);
				}
			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public byte[] get_byte_array(AKey k) throws KvException {
		synchronized (this.btree_controller) {
			try {
				byte[] v = null;
				if ((v = this.btree_controller.getValue(k)) != null) {
					// The array is returned as getValue gave it, with no decoding step.
					return v;
				} else {
					return null;
				}
			} catch (IOException ex) {
				throw new KvException(ex.getMessage(), ex.getCause());
			}
		}
	}

	public KvIterator iterator(KvQuery query) {
		synchronized (this.btree_controller) {
			BTree t = this.btree_controller;

			// A non-null range selects the bounded iterator constructors; otherwise the unbounded
			// ones are used. Any direction other than 1 or 2 makes this return null.
			if (query.getRange() != null) {
				return create_key_iterator_common_query(t, query.get_sort().direction, query.getRange());
			}

			return create_key_iterator_common_query(t, query.get_sort().direction);
		}
	}

	// order 1 iterates forward, order 2 backward; read mode 2 reads uncommitted nodes
	private KvIterator create_key_iterator_common_query(BTree tree, int order,
			KvQuery.Range range) {

		KvIterator iterator = null;

		if (order == 1) {
			iterator = new ForwardIterator(tree, range, 2);
		}

		if (order == 2) {
			iterator = new BackwardIterator(tree, range, 2);
		}

		return iterator;
	}

	private KvIterator create_key_iterator_common_query(BTree tree, int order) {

		KvIterator iterator = null;

		if (order == 1) {
			iterator = new ForwardIterator(tree, 2);
		}

		if (order == 2) {
			iterator = new BackwardIterator(tree, 2);
		}

		return iterator;
	}

	public void print() {
		try {
			// Prints a breadth-first dump of the tree without taking the tree lock; an IOException
			// is only printed, not rethrown.
			new PrintBtreeTree(this.btree_controller).iterative_bfs();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
