/*
 * Runs Datastore queries end to end on fresh instances 680 to 683. The tests cover plain kind
 * scans, a missing kind, a declared country index sorted both ways, property and id ranges with
 * inclusive or exclusive bounds and reversal, and ancestor queries. Each test closes its store in
 * finally so the next open starts cleanly.
 */
package com.evnovo.kvs.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.store.query.QueryIterator;
import com.evnovo.kvs.store.query.RangePolicy;

// kvs 2.0: queries through Datastore.iterator(Query), declared indexes through kind_configs()
public class QueryTest {

	private static final String PATH = "kvs2_query/";

	/**
	 * Empties only the datastore directory of instance n, named with a three-digit number, so
	 * other instances under PATH keep their files. Datastore.instance then opens that instance.
	 */
	private static Datastore open(int n) {
		File[] files = new File(PATH + String.format("datastore_%03d", n)).listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		return Datastore.instance(new InstanceConfig(PATH, n));
	}

	/**
	 * Collects each key's name id in iterator order, so the assertions check order as well as
	 * membership.
	 */
	private static List<Object> names(Datastore ds, Query q) {
		List<Object> out = new ArrayList<>();
		QueryIterator it = ds.iterator(q);
		while (it.has_next())
			out.add(it.next().get_key().get_name_id());
		return out;
	}

	private static Entity player(String name, String country) {
		Entity e = new Entity("e_player_info", name);
		e.set_property("country", country);
		return e;
	}

	/**
	 * Declares country twice, with direction 0 and with direction 1, so both ascending and
	 * descending sorts find an index.
	 */
	private static KindConfigs.DeclaredIndex countryIndex() {
		KindConfigs.DeclaredIndex di = new KindConfigs.DeclaredIndex();
		di.kind = "e_player_info";
		di.properties = new KindConfigs.DeclaredIndexProperty[] {
				new KindConfigs.DeclaredIndexProperty(new String[] { "country" }, new int[] { 0 }),
				new KindConfigs.DeclaredIndexProperty(new String[] { "country" }, new int[] { 1 }) };
		return di;
	}

	@Test
	void query_by_kind_and_on_a_missing_kind() {
		Datastore ds = open(680);
		try {
			ds.insert(player("ann", "PL"));
			ds.insert(player("bob", "DE"));
			Entity user = new Entity("e_user", "cid");
			user.set_property("password", "x");
			ds.insert(user);

			// Kind scan order is not asserted here, only membership and count.
			List<Object> players = names(ds, new Query("e_player_info"));
			assertEquals(2, players.size());
			assertTrue(players.containsAll(List.of("ann", "bob")));
			assertEquals(List.of("cid"), names(ds, new Query("e_user")));
			// An unknown kind yields an empty iterator rather than an exception.
			assertFalse(ds.iterator(new Query("no_such_kind")).has_next());
		} finally {
			ds.close();
		}
	}

	@Test
	void declared_index_sorts_by_property_both_ways() {
		Datastore ds = open(681);
		try {
			ds.kind_configs().add_declared_index(countryIndex());
			KindConfigs.DeclaredIndex di = ds.kind_configs().get_declared_index("e_player_info");
			assertEquals("e_player_info", di.kind);
			assertEquals("[country]", java.util.Arrays.toString(di.properties[0].property_name));
			PrintStream out = System.out;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buf));
			try {
				di.print();
			} finally {
				System.setOut(out);
			}
			assertTrue(buf.toString().contains("kind: e_player_info"));
			assertTrue(buf.toString().contains("[country]"));

			ds.insert(player("ann", "PL"));
			ds.insert(player("bob", "DE"));
			ds.insert(player("cid", "US"));
			ds.insert(player("dan", "AT"));

			// Ascending by country gives AT dan, DE bob, PL ann, US cid, and direction 1 gives the
			// reverse.
			assertEquals(List.of("dan", "bob", "ann", "cid"), names(ds, new Query("e_player_info").set_sort("country", 0)));
			assertEquals(List.of("cid", "ann", "bob", "dan"), names(ds, new Query("e_player_info").set_sort("country", 1)));
			// A sort on a property with no declared index throws QueryException.
			assertThrows(QueryException.class, () -> ds.iterator(new Query("e_player_info").set_sort("mail", 0)));
		} finally {
			ds.close();
		}
	}

	@Test
	void property_and_id_ranges_with_policies_and_reverse() {
		Datastore ds = open(682);
		try {
			ds.kind_configs().add_declared_index(countryIndex());
			ds.insert(player("ann", "PL"));
			ds.insert(player("bob", "DE"));
			ds.insert(player("cid", "US"));
			ds.insert(player("dan", "AT"));
			Object[] from = { "DE" }, to = { "US" };

			Query q = new Query("e_player_info").set_sort("country", 0).set_property_range(from, to);
			// The default policy keeps the start and drops the end, so DE to US gives bob, ann.
			// With an EXCLUSIVE start and an INCLUSIVE end, the same range gives ann (PL) and cid
			// (US).
			assertEquals(List.of("bob", "ann"), names(ds, q));
			q.set_policy(RangePolicy.EXCLUSIVE, RangePolicy.INCLUSIVE);
			assertEquals(List.of("ann", "cid"), names(ds, q));
			q.reverse();
			assertEquals(List.of("cid", "ann"), names(ds, q));

			// Id ranges follow the same default: bob is kept and dan dropped, giving bob, cid.
			// INCLUSIVE on both ends adds dan.
			Query ids = new Query("e_player_info").set_id_range("bob", "dan");
			assertEquals(List.of("bob", "cid"), names(ds, ids));
			ids.set_policy(RangePolicy.INCLUSIVE, RangePolicy.INCLUSIVE);
			assertEquals(List.of("bob", "cid", "dan"), names(ds, ids));
			assertEquals(List.of("dan", "cid", "bob"), names(ds, ids.reverse()));
			// A reversed plain kind query walks the name ids from last to first.
			assertEquals(List.of("dan", "cid", "bob", "ann"), names(ds, new Query("e_player_info").reverse()));
		} finally {
			ds.close();
		}
	}

	@Test
	void ancestor_query_returns_only_that_parents_children() {
		Datastore ds = open(683);
		try {
			Key ann = KeyFactory.create_key("e_user", "ann");
			Key bob = KeyFactory.create_key("e_user", "bob");
			ds.insert(new Entity(ann));
			ds.insert(new Entity(bob));
			ds.insert(new Entity("e_avatar", "a1", ann));
			ds.insert(new Entity("e_avatar", "a2", ann));
			ds.insert(new Entity("e_avatar", "b1", bob));

			// Only avatars whose parent key is ann come back, in name order.
			assertEquals(List.of("a1", "a2"), names(ds, new Query("e_avatar", ann)));
			assertEquals(List.of("b1"), names(ds, new Query("e_avatar", bob)));
		} finally {
			ds.close();
		}
	}
}
