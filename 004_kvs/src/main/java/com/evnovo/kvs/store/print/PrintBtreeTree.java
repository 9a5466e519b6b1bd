/*
 * Dumps a B-tree to standard output level by level, starting from the root node held by the
 * controller's cursor. A queue of block positions drives the walk: each position is loaded through
 * nodeOrLoad, branch nodes append their child pointers, and every node prints its keys. For value
 * leaves it also prints values decoded as the type chosen by config.height. The walk ends with the
 * total value count. The print_values_ helpers share one formatter shape and differ only in how
 * each byte array becomes text.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.cursor.TreeController;
import com.evnovo.kvs.key.AKey;
import com.evnovo.parcer.ByteParser;
import com.evnovo.parcer.ParcerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/*
 * kvs 2.0 port of kvs 1.0.5's store.print.PrintBtreeTree: the same breadth-first print, over 2.0's
 * cursor.TreeController and btree nodes (BranchNode also covers LeafNode, ValueLeafNode is the leaf with values).
 */
public class PrintBtreeTree {
	/**
	 * Supplies the root through its cursor, loads nodes by position, and holds the config that
	 * picks the value decoding.
	 */
	TreeController btree_controller;

	public PrintBtreeTree(TreeController btree_controller) {
		this.btree_controller = btree_controller;
	}

	/*
	 * Iterative Breadth-First Traversal (level by level)
	 */
	public void iterative_bfs() throws IOException {
		Node2 root;
		root = btree_controller.cursor.root;
		ArrayList<AKey> keys = root.keys;
		// An empty root prints [] and returns before the position checks, so an empty tree needs
		// no valid block position.
		if (keys.size() == 0) {
			System.out.println("[]");
			return;
		}
		long root_position = root.blockPtr;
		if (root_position == TreeController.UNSET_POSITION) {
			throw new RuntimeException("(tc.root.position == BtreeController.EMPTY_ROOT)");
		}
		if (root == null) {
			throw new RuntimeException("(root == null)");
		}
		// FIFO order gives breadth-first output: every node of one level prints before the next
		// level, because children are appended behind the current level.
		Queue<Long> queue = new LinkedList<Long>();
		queue.add(root_position);
		System.out.println("root.position: " + root_position);

		long n_values = 0;
		while (!queue.isEmpty()) {
			long position2 = queue.remove();
			// The queue holds positions, not nodes, so the controller returns each node or loads
			// it.
			Node2 c = btree_controller.nodeOrLoad(position2);
			// Stays null for branch nodes, plain leaves, and value leaves whose type code is
			// outside 1 to 8, so their values line prints null.
			String print_values = null;
			if (c instanceof BranchNode) {
				BranchNode inode = (BranchNode) c;
				queue.addAll(inode.childPtrs);
				System.out.println("INode, position: " + inode.blockPtr);
			} else if (c instanceof ValueLeafNode) {
				ValueLeafNode leaf_node_value = (ValueLeafNode) c;
				System.out.println("LNode_Value, position: " + leaf_node_value.blockPtr);
				// Type codes map as 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 string
				// and 8 arrays; the codes exclude one another, so at most one branch sets
				// print_values.
				int default_value_type = this.btree_controller.config.height;
				if (default_value_type == 1) {
					print_values = print_values_byte(leaf_node_value.values);
				}
				if (default_value_type == 2) {
					print_values = print_values_short(leaf_node_value.values);
				}
				if (default_value_type == 3) {
					print_values = print_values_int(leaf_node_value.values);
				}
				if (default_value_type == 4) {
					print_values = print_values_long(leaf_node_value.values);
				}
				if (default_value_type == 5) {
					print_values = print_values_float(leaf_node_value.values);
				}
				if (default_value_type == 6) {
					print_values = print_values_double(leaf_node_value.values);
				}
				if (default_value_type == 7) {
					print_values = print_values_string(leaf_node_value.values);
				}
				if (default_value_type == 8) {
					print_values = print_values_array(leaf_node_value.values);
				}
				// Counted whatever the type code, so n_values totals every value-leaf entry,
				// including entries that were not printed.
				n_values += leaf_node_value.values.size();
			} else if (c instanceof LeafNode2) {
				System.out.println("LNode");
			} else {
				// Any other node class stops the dump.
				throw new RuntimeException(
						"c.getClass()" + c.getClass());
			}
			print_keys(c.keys);
			System.out.println("values: " + print_values);
		}
		System.out.println("n_values: " + n_values);
	}

	/**
	 * Each helper writes [v0, v1, ...] and adds ", " only when another element follows, so three
	 * values give [a, b, c] and an empty list gives [].
	 */
	public String print_values_string(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			sb.append(ParcerUtils.bytes_to_string(values.get(i)));
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_long(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			sb.append(ByteParser.bytes_to_long(values.get(i)));
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_int(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			sb.append(ByteParser.bytes_to_int(values.get(i)));
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_byte(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			// Shows only the first byte of each value; an empty array throws
			// ArrayIndexOutOfBoundsException.
			sb.append(values.get(i)[0]);
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_short(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			sb.append(ByteParser.bytes_to_short(values.get(i)));
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_float(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			// Treats the int that ByteParser reads as IEEE 754 float bits, so an int of 0x3F800000
			// prints 1.0.
			sb.append(Float.intBitsToFloat(ByteParser.bytes_to_int(values.get(i))));
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_double(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			// Reads a long the same way and uses it as 64-bit double bits.
			sb.append(Double.longBitsToDouble(ByteParser.bytes_to_long(values.get(i))));
			if(i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public String print_values_array(ArrayList<byte[]> values) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < values.size(); i++) {
			sb.append(values.get(i));
			if (i < values.size() - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public void print_keys(ArrayList<AKey> keys) {
		// Relies on ArrayList.toString, so each key's text comes from its own toString.
		System.out.println("keys: " + keys);
	}

}
