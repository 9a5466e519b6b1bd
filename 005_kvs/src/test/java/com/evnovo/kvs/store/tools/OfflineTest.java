/*
 * Drives Offline's help, build-indexes, check-indexes, flush and datastore-copy commands, plus
 * CopyDatastore and PrintDatastore. Each test works on stores built in fresh directories under
 * offline-test/. store() fills a read-write instance with Player entities. out() captures and
 * echoes console output so assertions can search it, and offline() turns checked failures into
 * unchecked ones for use inside lambdas. Tests that keep a store open close its controller in
 * finally, and data checks reopen the same path and instance through Datastore2.
 */
package com.evnovo.kvs.store.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.datastore.DatastorePath;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvController;
import com.evnovo.kvs.kv.KvType;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.print.PrintDatastore;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryResultIterator;

// kvs 1.0.5: Offline commands and PrintDatastore on a store the test makes (instances 730-759)
public class OfflineTest {

	/**
	 * Wipes anything left from an earlier run, recreates the directory and appends the slash that
	 * File.getPath drops. Callers concatenate instance paths onto the result.
	 */
	static String dir(String name) {
		File f = new File("offline-test/" + name + "/");
		deleteAll(f);
		f.mkdirs();
		return f.getPath() + "/";
	}

	static void deleteAll(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				deleteAll(c);
		f.delete();
	}

	/** A 1.0.5 store with n Player entities. */
	static Datastore store(String path, int instance, int n) {
		// Each player i gets name "player i" and the long score i, which assertPlayers and the
		// sorted query later check.
		Datastore ds = Datastore.instance(new InstanceConfig(path, instance, "rw"));
		for (int i = 0; i < n; i++) {
			Entity e = new Entity("Player", "p" + i);
			e.set_property("name", "player " + i);
			e.set_property("score", (long) i);
			ds.insert(e);
		}
		return ds;
	}

	/**
	 * Restores System.out in finally, then prints the captured text to the real stream so it still
	 * shows in the test log. The Runnable parameter cannot throw checked exceptions, hence the
	 * wrappers at the call sites.
	 */
	static String out(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		String s = buf.toString();
		System.out.print(s);
		return s;
	}

	/**
	 * Wrapping any Exception in RuntimeException lets Offline calls sit inside Runnable lambdas
	 * and still fail the test.
	 */
	static void offline(String... args) {
		try {
			Offline.main(args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void assertPlayers(Datastore2 ds, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Builds each key from a fresh Entity of the same kind and name, the same way store()
			// keyed them.
			Key key = new Entity("Player", "p" + i).get_key();
			Entity e = ds.getEntity(key);
			assertEquals("player " + i, e.get_property_value("name"));
			assertEquals((long) i, e.get_property_value("score"));
		}
	}

	@Test
	void help_prints_the_options() {
		String s = out(() -> offline("help"));
		assertTrue(s.contains("build-indexes <PATH> <INSTANCE>"));
		assertTrue(s.contains("check-indexes <PATH> <INSTANCE>"));
		assertTrue(s.contains("flush <PATH> <INSTANCE>"));
		assertTrue(s.contains("datastore-copy <SOURCE-PATH> <SOURCE-INSTANCE> <TARGET-PATH> <TARGET-INSTANCE>"));
	}

	@Test
	void build_indexes_then_check_indexes_counts_match() throws Exception {
		String path = dir("indexes");
		Datastore ds = store(path, 731, 20);
		try {
			offline("build-indexes", path, "731");
			String s = out(() -> offline("check-indexes", path, "731"));
			assertTrue(s.contains("Error: false"), s);

			// After the command-line check, the checker also runs directly on the open controller.
			// The map must be non-empty and test(m) must return false, and every index reported
			// with type KIND must count all 20 players.
			Map<Long, index_check.IdxStat> m = new HashMap<>();
			index_check check = new index_check();
			check.check_index_table(ds.ds_controller, m);
			assertFalse(m.isEmpty());
			assertFalse(check.test(m));
			for (index_check.IdxStat st : m.values())
				if ("KIND".equals(st.type))
					assertEquals(20, st.idx_cnt[0]);
		} finally {
			ds.ds_controller.close();
		}
	}

	@Test
	void flush_then_reopen_keeps_the_data() throws Exception {
		String path = dir("flush");
		Datastore ds = store(path, 732, 10);
		offline("flush", path, "732");
		// While the store is still open, the flush is expected to leave this instance's rvloga
		// file at exactly 128 bytes.
		File log = new File(DatastorePath.datastorePath(path, 732) + "rvloga");
		assertEquals(128L, log.length());
		ds.ds_controller.close();

		Datastore2 reopened = new Datastore2(new InstanceConfig(path, 732, "rw"));
		try {
			assertPlayers(reopened, 10);
		} finally {
			reopened.close();
		}
	}

	@Test
	void datastore_copy_6_to_6_keeps_the_entities() throws Exception {
		String src = dir("copy-src");
		String dst = dir("copy-dst");
		KvController kc = store(src, 733, 15).get_kv_controller();
		// Adds a key-value index with long keys and long values beside the 15 players, so the copy
		// must carry both kinds of data.
		kc.create_if_not_exist(new IdxConfig("scores", KvType.KEY_LONG, KvType.VALUE_LONG));
		KeyValue kv = kc.get_index("scores");
		// Twelve pairs, key i with value i * 10, committed before the copy starts.
		for (long i = 0; i < 12; i++)
			kv.insert_long(kv.create_LKey(i), i * 10);
		kv.commit();
		// the copy closes both stores when done
		offline("datastore-copy", src, "733", dst, "734");

		Datastore2 copy = new Datastore2(new InstanceConfig(dst, 734, "rw"));
		try {
			assertPlayers(copy, 15);
			// The score-sorted query on the copy must yield 0 through 14 in order and nothing
			// more.
			QueryResultIterator<Entity> it = copy.prepareQuery(new Query("Player").addSort("score")).asQueryResultIterator();
			for (int i = 0; i < 15; i++)
				assertEquals((long) i, it.next().get_property_value("score"));
			assertFalse(it.hasNext());

			// The copy must hold exactly one such key-value index, with all 12 keys.
			Map<Long, index_check_i8b.i8b_stat> kvs = new HashMap<>();
			new index_check_i8b().check_index_table(copy, kvs);
			assertEquals(1, kvs.size());
			assertEquals(12L, kvs.values().iterator().next().key_count);
		} finally {
			copy.close();
		}
	}

	@Test
	void datastore_copy_refuses_an_existing_target() throws Exception {
		String dst = dir("copy-exists");
		// Only the target instance directory is created; source instance 736 never exists, yet the
		// error asserted is the one about the existing target path.
		new File(DatastorePath.datastorePath(dst, 737)).mkdirs();
		RuntimeException e = assertThrows(RuntimeException.class, () -> new CopyDatastore().copy(dst, 736, dst, 737));
		assertEquals("Instance path exists. Create copy on a clean instance path", e.getMessage());
	}

	@Test
	void print_datastore_prints_the_root_tables() throws Exception {
		String path = dir("print");
		Datastore ds = store(path, 735, 3);
		try {
			// The lambda catches the checked exception from print_root_tables because Runnable
			// cannot throw it.
			String s = out(() -> {
				try {
					new PrintDatastore(ds).print_root_tables();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertTrue(s.contains("Player"), s);
		} finally {
			ds.ds_controller.close();
		}
	}
}
