/*
 * Drives Datastore and its Datastore2 controller end to end on instances 700 to 702. The tests
 * cover insert, get and delete, kind queries sorted by a property, an update, ancestor queries
 * with an index consistency check, and a hundred entities that must survive a log reset. Each test
 * first clears its instance directory and writes through Datastore. It then closes the controller
 * and reopens the same config with a new Datastore2, so the final assertions read what was
 * persisted.
 */
package com.evnovo.kvs.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryResultIterator;
import com.evnovo.kvs.store.query.SortDirection;
import com.evnovo.kvs.store.tools.index_check;

// kvs 1.0.5: insert, get, delete and prepare(Query) through Datastore; entities survive close and reopen
public class DatastoreTest {

	private static final String PATH = "kvs1_store/";

	/**
	 * Deletes only the files directly inside the instance directory, for example datastore_700 for
	 * n = 700. Subdirectories and the directory itself stay; a missing directory gives null and is
	 * skipped.
	 */
	private static void clean(int n) {
		File dir = new File(PATH + String.format("datastore_%03d", n));
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	/**
	 * Drains the iterator into a list of key name ids. The String cast means it only suits kinds
	 * whose keys have string names.
	 */
	private static List<String> names(QueryResultIterator<Entity> it) throws Exception {
		List<String> out = new ArrayList<>();
		while (it.hasNext())
			out.add((String) it.next().get_key().get_name_id());
		return out;
	}

	/**
	 * The long parameter is boxed to Long, which is why score assertions compare against 10L and
	 * so on; city is derived from the name, for example "c_cid".
	 */
	private static Entity user(String name, long score) {
		Entity e = new Entity("user", name);
		e.set_property("score", score);
		e.set_property("city", "c_" + name);
		return e;
	}

	@Test
	void insert_get_delete_query_and_reopen() throws Exception {
		clean(700);
		InstanceConfig cfg = new InstanceConfig(PATH, 700);
		Datastore ds = Datastore.instance(cfg);
		ds.insert(user("ann", 30));
		ds.insert(user("bob", 10));
		ds.insert(user("cid", 20));
		ds.insert(user("dan", 40));

		assertEquals(10L, ds.get(KeyFactory.create_key("user", "bob")).get_property_value("score"));
		assertEquals("c_cid", ds.get(KeyFactory.create_key("user", "cid")).get_property_value("city"));

		ds.delete(KeyFactory.create_key("user", "dan"));
		// After a delete, get throws EntityNotFoundException rather than returning null.
		assertThrows(EntityNotFoundException.class, () -> ds.get(KeyFactory.create_key("user", "dan")));

		assertEquals(List.of("ann", "bob", "cid"), names(ds.prepare(new Query("user")).asQueryResultIterator()));
		// Sorting by score ascending gives bob 10, cid 20, ann 30; the descending sort below
		// reverses that.
		assertEquals(List.of("bob", "cid", "ann"),
				names(ds.prepare(new Query("user").addSort("score")).asQueryResultIterator()));
		assertEquals(List.of("ann", "cid", "bob"),
				names(ds.prepare(new Query("user").addSort("score", SortDirection.DESCENDING)).asQueryResultIterator()));

		ds.insert(new Entity("team", "red"));
		// A numeric id: get_name_id hands back the Long 5, not a string.
		ds.insert(new Entity("team", 5L));
		assertEquals(5L, ds.get(KeyFactory.create_key("team", 5L)).get_key().get_name_id());
		// Only the controller is closed here; the reopen below then builds a fresh Datastore2 from
		// the same config.
		ds.ds_controller.close();

		Datastore2 reopened = new Datastore2(cfg);
		try {
			assertEquals(30L, reopened.getEntity(KeyFactory.create_key("user", "ann")).get_property_value("score"));
			assertThrows(EntityNotFoundException.class, () -> reopened.getEntity(KeyFactory.create_key("user", "dan")));
			assertEquals(List.of("bob", "cid", "ann"),
					names(reopened.prepareQuery(new Query("user").addSort("score")).asQueryResultIterator()));
		} finally {
			reopened.close();
		}
	}

	/**
	 * Fills the map with one stat per index table, then asserts that test(m) returns false for
	 * those stats.
	 */
	private static void assertIndexesMatch(Datastore2 ds) throws Exception {
		Map<Long, index_check.IdxStat> m = new HashMap<>();
		index_check check = new index_check();
		check.check_index_table(ds, m);
		assertFalse(check.test(m));
	}

	@Test
	void update_and_ancestor_queries() throws Exception {
		clean(701);
		InstanceConfig cfg = new InstanceConfig(PATH, 701);
		Datastore ds = Datastore.instance(cfg);
		try {
			Key team = KeyFactory.create_key("team", "red");
			ds.insert(user("ann", 30));
			for (String n : new String[] { "eve", "fay", "gil" }) {
				Entity e = new Entity("user", n, team);
				// The score is the character code of the first letter: eve 101, fay 102, gil 103.
				e.set_property("score", (long) n.charAt(0));
				ds.insert(e);
			}
			// the update moves ann from first to last: its old index entries must go
			ds.insert(user("ann", 500));
			// The key must include the team ancestor; a key of kind user and name gil alone would
			// name a different entity.
			ds.delete(KeyFactory.create_key(team, "user", "gil"));

			assertEquals(500L, ds.get(KeyFactory.create_key("user", "ann")).get_property_value("score"));
			// gil is gone and ann's 500 now sorts after eve 101 and fay 102.
			assertEquals(List.of("eve", "fay", "ann"),
					names(ds.prepare(new Query("user").addSort("score")).asQueryResultIterator()));
			// The ancestor-scoped kind query excludes ann, who has no parent. The kindless query
			// on team then returns the same two, since users are the only children.
			assertEquals(List.of("eve", "fay"), names(ds.prepare(new Query("user", team)).asQueryResultIterator()));
			assertEquals(List.of("eve", "fay"), names(ds.prepare(new Query(team)).asQueryResultIterator()));
			assertIndexesMatch(ds.ds_controller);
		} finally {
			ds.ds_controller.close();
		}
		Datastore2 reopened = new Datastore2(cfg);
		try {
			assertEquals(List.of("eve", "fay", "ann"),
					names(reopened.prepareQuery(new Query("user").addSort("score")).asQueryResultIterator()));
			assertIndexesMatch(reopened);
		} finally {
			reopened.close();
		}
	}

	@Test
	void many_entities_survive_flush_and_reopen() throws Exception {
		clean(702);
		InstanceConfig cfg = new InstanceConfig(PATH, 702);
		Datastore ds = Datastore.instance(cfg);
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			// Zero-padded names (u000 to u099) keep string order equal to numeric order.
			String n = String.format("u%03d", i);
			ds.insert(user(n, 1000 - i));
			// Scores fall as i rises, so ascending score order is the reverse of insertion order;
			// prepending builds exactly that list, u099 first.
			expected.add(0, n);
		}
		assertEquals(expected, names(ds.prepare(new Query("user").addSort("score")).asQueryResultIterator()));
		ds.ds_controller.rvLog.controller.resetLog(); // RootFlusher writes the logged blocks into the bucket files
		ds.ds_controller.close();

		Datastore2 reopened = new Datastore2(cfg);
		try {
			assertEquals(expected, names(reopened.prepareQuery(new Query("user").addSort("score")).asQueryResultIterator()));
			// u050 was inserted with 1000 - 50 = 950.
			assertEquals(950L, reopened.getEntity(KeyFactory.create_key("user", "u050")).get_property_value("score"));
		} finally {
			reopened.close();
		}
	}
}
