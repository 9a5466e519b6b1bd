/*
 * Builds a source store of 120 users, each with a player under it and an item under that player,
 * plus a declared country index and an unflushed key-value index. It copies the store into a new
 * instance with CopyDatastore. Both stores must then return the same entities, the same query
 * results in the same order, and the same key-value values. A second test expects copying into an
 * existing instance path to fail.
 */
package com.evnovo.kvs.store.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.datastore.DatastorePaths;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvType;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KindConfigs;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryIterator;

public class CopyDatastoreTest {

	private static final String SRC = "copy_test_src/";
	private static final String DST = "copy_test_dst/";
	private static final int SRC_N = 640;
	private static final int DST_N = 641;

	@Test
	public void copyHasTheSameEntitiesQueryOrdersAndIndexes() throws Exception {
		// Both data paths are removed first, because copy refuses a target path that already
		// exists, as the second test shows.
		deleteDir(new File(DatastorePaths.buildDataPath(SRC, SRC_N)));
		deleteDir(new File(DatastorePaths.buildDataPath(DST, DST_N)));

		Datastore src = Datastore.instance(new InstanceConfig(SRC, SRC_N, "rw"));
		KindConfigs.DeclaredIndex di = new KindConfigs.DeclaredIndex();
		di.kind = "Player";
		di.properties = new KindConfigs.DeclaredIndexProperty[] {
				new KindConfigs.DeclaredIndexProperty(new String[] { "country" }, new int[1]) };
		src.kind_configs().add_declared_index(di);

		// enough entities for branch nodes in the copied trees
		String[] countries = new String[120];
		for (int i = 0; i < countries.length; i++) {
			// The prefix comes from i%5 and the digit from i%7, so the 120 values repeat. For
			// example, i=0 gives se0, i=5 gives se5, and i=35 gives se0 again.
			countries[i] = new String[] { "se", "at", "nz", "br", "de" }[i % 5] + (i % 7);
		}
		List<Key> keys = new ArrayList<Key>();
		for (int i = 0; i < countries.length; i++) {
			Entity user = new Entity("User", "user" + i);
			user.set_property("n", (long) i);
			src.insert(user);
			Entity player = new Entity("Player", "player" + i, user.get_key());
			player.set_property("country", countries[i]);
			src.insert(player);
			Entity item = new Entity("Item", "item" + i, player.get_key());
			item.set_property("level", (long) (10 - i));
			src.insert(item);
			// keys holds all 360 keys in insert order, so keys.get(0) is user0 and keys.get(3) is
			// user1.
			keys.add(user.get_key());
			keys.add(player.get_key());
			keys.add(item.get_key());
		}
		// a key-value index whose root is still in the redo log (not flushed)
		src.get_kv_controller().create_if_not_exist(new IdxConfig("scores", KvType.KEY_LONG, KvType.VALUE_LONG));
		KeyValue kv = src.get_kv_controller().get_index("scores");
		for (long i = 0; i < 12; i++) {
			kv.insert_long(kv.create_LKey(i), i * 10);
		}
		kv.commit();
		// The source is closed before copying and reopened afterwards to serve as the reference.
		src.close();

		new CopyDatastore().copy(SRC, SRC_N, DST, DST_N);

		src = Datastore.instance(new InstanceConfig(SRC, SRC_N, "rw"));
		Datastore dst = Datastore.instance(new InstanceConfig(DST, DST_N, "rw"));
		try {
			for (Key k : keys) {
				// describe sorts the property names, so equal strings mean the same key path and
				// the same property values, whatever the map order.
				assertEquals(describe(src.get(k)), describe(dst.get(k)));
			}
			// Covers kind scans, the declared index in both directions, an ancestor query on
			// user0, and a kind query under user1. Each result must be non-empty in the source, so
			// an empty copy cannot pass.
			Query[] queries = {
					new Query("User"), new Query("Player"), new Query("Item"),
					new Query("Player").set_sort("country", 0),
					new Query("Player").set_sort("country", 0).reverse(),
					new Query(keys.get(0)), new Query("Item", keys.get(3)) };
			for (Query q : queries) {
				List<String> expected = list(src, q);
				assertFalse(expected.isEmpty());
				assertEquals(expected, list(dst, q));
			}
			KeyValue copied = dst.get_kv_controller().get_index("scores");
			for (long i = 0; i < 12; i++) {
				assertEquals(Long.valueOf(i * 10), copied.get_long(copied.create_LKey(i)));
			}
			// the copied declared index still sorts by country
			List<Object> byCountry = new ArrayList<Object>();
			QueryIterator it = dst.iterator(new Query("Player").set_sort("country", 0));
			while (it.has_next()) {
				byCountry.add(it.next().get_property("country"));
			}
			// Sorting the source countries with Arrays.sort gives the expected ascending string
			// order, duplicates included.
			String[] sorted = countries.clone();
			Arrays.sort(sorted);
			assertEquals(Arrays.asList((Object[]) sorted), byCountry);
		} finally {
			src.close();
			dst.close();
		}
	}

	@Test
	public void copyRefusesAnExistingTargetPath() throws Exception {
		// Creating the target directory is enough to make copy refuse, and the message must say
		// that the instance path exists.
		new File(DatastorePaths.buildDataPath(DST, 643)).mkdirs();
		RuntimeException e = assertThrows(RuntimeException.class, () -> new CopyDatastore().copy(SRC, 642, DST, 643));
		assertTrue(e.getMessage().contains("Instance path exists"));
	}

	private static List<String> list(Datastore ds, Query q) {
		List<String> out = new ArrayList<String>();
		QueryIterator it = ds.iterator(q);
		while (it.has_next()) {
			out.add(describe(it.next()));
		}
		return out;
	}

	private static String describe(Entity e) {
		StringBuilder sb = new StringBuilder(e.get_key().get_path());
		// TreeSet orders the property names, which gives a stable text for comparison.
		for (String name : new TreeSet<String>(e.get_properties().keySet())) {
			sb.append(' ').append(name).append('=').append((Object) e.get_property(name));
		}
		return sb.toString();
	}

	private static void deleteDir(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				deleteDir(c);
			}
		}
		f.delete();
	}
}
