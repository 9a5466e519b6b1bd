/*
 * Runs the Offline command-line tool against datastores the tests build themselves and captures
 * its console output. One test checks that the help text lists the commands. Another checks that a
 * flush of an instance that is still open keeps its data across a reopen. A third checks that
 * build-indexes fills an index declared after entities already exist. Each store test opens its
 * own instance through Datastore, lets Offline act on the same path and instance, and closes the
 * store in a finally block.
 */
package com.evnovo.kvs.store.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.KeyFactory;
import com.evnovo.kvs.store.KindConfigs;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryIterator;

// Offline commands on stores made here (instances 660, 661), under target/offline_test/
public class OfflineTest {

	/**
	 * Relative path, so it resolves against the process working directory; both store tests put
	 * their instances under it.
	 */
	static final String PATH = "offline_test/";

	/**
	 * Swaps System.out for an autoflushing buffer so whatever Offline.main prints can be returned
	 * as a string. The finally block restores the old stream even when main throws; without it,
	 * later test output would vanish into this buffer.
	 */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Offline.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	/**
	 * Depth-first delete, so each directory is already empty when it is removed. listFiles returns
	 * null for plain files and missing paths, which ends the recursion, and failed deletes are
	 * ignored.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	/**
	 * Runs once before any test in the class, so leftovers from an earlier run cannot feed into
	 * the flush and index counts.
	 */
	@BeforeAll
	static void clean() {
		delete(new File(PATH));
	}

	@Test
	public void helpListsTheCommands() {
		String out = run("help");
		assertTrue(out.contains("build-indexes <PATH> <INSTANCE>"), out);
		assertTrue(out.contains("check-indexes <PATH> <INSTANCE>"), out);
		assertTrue(out.contains("flush <PATH> <INSTANCE>"), out);
		// Running with no arguments must print exactly the same text as "help".
		assertEquals(out, run());
	}

	@Test
	public void flushThenReopen() {
		Datastore ds = Datastore.instance(new InstanceConfig(PATH, 660));
		for (long i = 0; i < 20; i++) {
			Entity e = new Entity("Item", "i" + i);
			e.set_property("n", i);
			ds.insert(e);
		}
		run("flush", PATH, "660"); // Offline opens the same (open) instance
		ds.close();
		ds = Datastore.instance(new InstanceConfig(PATH, 660));
		try {
			for (long i = 0; i < 20; i++) {
				// The cast to Long makes assertEquals compare two objects, matching the boxed long
				// that was stored from i.
				assertEquals((Long) i, ds.get(KeyFactory.create_key("Item", "i" + i)).get_property("n"));
			}
		} finally {
			ds.close();
		}
	}

	@Test
	public void buildIndexesAfterDeclaringAnIndexOnExistingEntities() {
		Datastore ds = Datastore.instance(new InstanceConfig(PATH, 661));
		for (int i = 0; i < 10; i++) {
			Entity e = new Entity("Player", "p" + i);
			// Countries run in reverse: p0 gets c9 and p9 gets c0, so the country sort order
			// differs from insertion order.
			e.set_property("country", "c" + (9 - i));
			ds.insert(e);
		}
		// Closing and reopening before the index is declared leaves the ten players stored without
		// entries in that index.
		ds.close();
		ds = Datastore.instance(new InstanceConfig(PATH, 661));
		try {
			KindConfigs.DeclaredIndex di = new KindConfigs.DeclaredIndex();
			di.kind = "Player";
			di.properties = new KindConfigs.DeclaredIndexProperty[] {
					new KindConfigs.DeclaredIndexProperty(new String[] { "country" }, new int[1]) };
			ds.kind_configs().add_declared_index(di);
			Entity e = new Entity("Player", "p10");
			e.set_property("country", "c10");
			// p10 is written after the declaration, which brings the total to 11 players.
			ds.insert(e);

			String before = run("check-indexes", PATH, "661");
			assertTrue(before.contains("Error: true"), before);
			String build = run("build-indexes", PATH, "661");
			assertTrue(build.contains("indexes build: 1"), build);
			String after = run("check-indexes", PATH, "661");
			assertTrue(after.contains("Error: false"), after);
			// Both counts must be 11: the ten older players plus p10.
			assertTrue(after.contains("count: [11, 11]"), after);

			QueryIterator it = ds.iterator(new Query("Player").set_sort("country", 0));
			String prev = "";
			int n = 0;
			while (it.has_next()) {
				String c = (String) it.next().get_property("country");
				// The empty starting string compares at or below any value, so the first row
				// always passes; after that each country must not sort below the one before. As
				// strings, "c10" falls between "c1" and "c2".
				assertTrue(prev.compareTo(c) <= 0, prev + " > " + c);
				prev = c;
				n++;
			}
			assertEquals(11, n);
		} finally {
			ds.close();
		}
	}
}
