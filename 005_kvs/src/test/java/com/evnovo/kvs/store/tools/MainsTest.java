package com.evnovo.kvs.store.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.kv.NodeDimCalc;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;

// kvs 1.0.5: what the KeyFactory and NodeDimCalc mains print
public class MainsTest {

	@Test
	void key_factory_builds_the_key_path() {
		// The string alternates kind and name, so the key's parent is the last pair, Z:z.
		Key parent = KeyFactory.key_from_str("A:a:D:d:Z:z");
		Key key = new Entity("KIND", "ID", parent).get_key();
		assertEquals("A:a:D:d:Z:z:KIND:ID", key.get_path());
		assertEquals("z", key.get_parent().get_name_id());
		assertEquals("Z", key.get_parent().get_kind());
	}

	@Test
	void node_dim_calc_aligns_the_leaf_size() {
		// 30 keys of 8 bytes and 30 values of 8 bytes, 32-byte header, 8-byte steps
		assertEquals(512, NodeDimCalc.get_leaf_size(30, 8, 8));
		// 192 = 32 + 10 × (8 + 8), the same arithmetic as the leaf case above.
		assertEquals(192, NodeDimCalc.get_inode_size(10, 8, 8));
	}
}
