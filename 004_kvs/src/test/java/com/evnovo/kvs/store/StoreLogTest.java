/*
 * Drives the redo-log datastore through write, read, delete, close and reopen. Entities holding
 * every value type survive a reopen by log replay, and again after keyAllocator.flush shrinks the
 * log. Transactions either commit or fail when their pages change first. Key-value indexes keep
 * their values, ranges and sort order across reopen and flush. Each test has its own directory and
 * instance number.
 */
package com.evnovo.kvs.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.KvController;
import com.evnovo.kvs.kv.KvIterator;
import com.evnovo.kvs.kv.KvQuery;
import com.evnovo.kvs.kv.KvType;
import com.evnovo.kvs.store.query.RangePolicy;

// kvs 2.0: write, read back, delete, reopen (log replay), flush then reopen, transactions,
// key-value indexes
public class StoreLogTest {

	/**
	 * Removes whatever an earlier run left and recreates the directory. The returned path ends in
	 * a slash so that instance subdirectories such as datastore_620 land inside it.
	 */
	static String dir(String name) {
		File f = new File("target/store-log-test/" + name + "/");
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

	static Datastore open(String path, int n) {
		return Datastore.instance(new InstanceConfig(path, n));
	}

	/**
	 * Sets one property of each value type (String, long, int, short, byte, float, double and a
	 * ten-byte array), so the record codec handles all of them.
	 */
	static Entity player(String name, Key parent) {
		Entity e = new Entity("Player", name, parent);
		e.set_property("s", "name " + name);
		e.set_property("l", 1234567890123L);
		e.set_property("i", 42);
		e.set_property("sh", (short) 7);
		e.set_property("b", (byte) 3);
		e.set_property("f", 1.5f);
		e.set_property("d", 2.25d);
		e.set_property("ba", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		return e;
	}

	/**
	 * Compares against boxed values of the exact type, so a value read back as a different type,
	 * such as an int returned as a Long, fails.
	 */
	static void assertPlayer(Datastore ds, Key key, String name) {
		Entity e = ds.get(key);
		assertEquals("name " + name, e.get_property("s"));
		assertEquals(Long.valueOf(1234567890123L), e.get_property("l"));
		assertEquals(Integer.valueOf(42), e.get_property("i"));
		assertEquals(Short.valueOf((short) 7), e.get_property("sh"));
		assertEquals(Byte.valueOf((byte) 3), e.get_property("b"));
		assertEquals(Float.valueOf(1.5f), e.get_property("f"));
		assertEquals(Double.valueOf(2.25d), e.get_property("d"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, (byte[]) e.get_property("ba"));
	}

	@Test
	public void insertGetDeleteReopenFlush() {
		String path = dir("basic");
		Key team = KeyFactory.create_key("Team", "red");
		Datastore ds = open(path, 620);
		ds.insert(new Entity("Team", "red"));
		for (int i = 0; i < 5; i++)
			ds.insert(player("p" + i, team));
		for (int i = 0; i < 5; i++)
			assertPlayer(ds, KeyFactory.create_key(team, "Player", "p" + i), "p" + i);
		Key gone = KeyFactory.create_key(team, "Player", "p2");
		ds.delete(gone);
		assertThrows(EntityNotFoundException.class, () -> ds.get(gone));
		ds.close();
		File log = new File(path + "datastore_620/loga");
		// After close, the log still holds records beyond its 128-byte header, so the next open
		// has to replay them.
		assertTrue(log.length() > 128, "the writes wait in the redo log");

		// Reopen replays the log, so p4 is back and the delete of p2 is replayed too.
		Datastore ds2 = open(path, 620);
		assertPlayer(ds2, KeyFactory.create_key(team, "Player", "p4"), "p4");
		assertThrows(EntityNotFoundException.class, () -> ds2.get(gone));
		// Flush persists the logged changes and cuts the log back to its header, as the length
		// check after close shows.
		ds2.ds_controller.keyAllocator.flush();
		ds2.close();
		assertEquals(128, log.length(), "a flushed log holds only its header");

		// This open has an empty log, so everything it reads comes from the data files.
		Datastore ds3 = open(path, 620);
		for (int i : new int[] { 0, 1, 3, 4 })
			assertPlayer(ds3, KeyFactory.create_key(team, "Player", "p" + i), "p" + i);
		assertThrows(EntityNotFoundException.class, () -> ds3.get(gone));
		ds3.close();
	}

	@Test
	public void neverStoredKey() {
		Datastore ds = open(dir("never"), 621);
		try {
			ds.insert(new Entity("Team", "blue"));
			assertThrows(EntityNotFoundException.class, () -> ds.get(KeyFactory.create_key("Team", "green")));
			assertThrows(EntityNotFoundException.class, () -> ds.get(KeyFactory.create_key("NoSuchKind", "x")));
		} finally {
			ds.close();
		}
	}

	@Test
	public void namedAndNumericIdsInOneKindAndTheNameLengthLimit() {
		Datastore ds = open(dir("names"), 625);
		try {
			ds.insert(new Entity("Team", "red"));
			// A numeric id and a name id live side by side in one kind.
			ds.insert(new Entity("Team", 5L));
			assertEquals("red", ds.get(KeyFactory.create_key("Team", "red")).get_key().get_name_id());
			assertEquals(5L, (Long) ds.get(KeyFactory.create_key("Team", 5L)).get_key().get_name_id());
			// Name ids are limited to 255 characters: 256 is refused, while 255 is stored and
			// reads back unchanged.
			assertThrows(RuntimeException.class, () -> ds.insert(new Entity("Team", "x".repeat(256))));
			ds.insert(new Entity("Team", "y".repeat(255)));
			assertEquals("y".repeat(255), ds.get(KeyFactory.create_key("Team", "y".repeat(255))).get_key().get_name_id());
		} finally {
			ds.close();
		}
	}

	@Test
	public void transactionCommitSurvivesReopen() {
		String path = dir("txn");
		Datastore ds = open(path, 622);
		ds.insert(new Entity("Team", "old"));
		Datastore2 ds2 = ds.ds_controller;
		// The transaction is taken from Datastore2 directly. Its insert and delete are applied
		// together by commit, and the reopen checks that both took effect.
		Transaction t = ds2.beginTransaction();
		t.insert(new Entity("Team", "new"));
		t.delete(KeyFactory.create_key("Team", "old"));
		t.commit();
		ds.close();

		Datastore again = open(path, 622);
		try {
			assertEquals("new", again.get(KeyFactory.create_key("Team", "new")).get_key().get_name_id());
			assertThrows(EntityNotFoundException.class, () -> again.get(KeyFactory.create_key("Team", "old")));
		} finally {
			again.close();
		}
	}

	@Test
	public void transactionFailsWhenItsPagesChangedSinceItBegan() {
		Datastore ds = open(dir("conflict"), 623);
		try {
			ds.insert(new Entity("Team", "a"));
			Transaction t = ds.ds_controller.beginTransaction();
			t.insert(new Entity("Team", "b"));
			// This write outside the transaction happens after it began, so commit throws. The
			// transaction's insert of b is not applied, while c stays.
			ds.insert(new Entity("Team", "c"));
			assertThrows(DatastoreException.class, t::commit);
			assertThrows(EntityNotFoundException.class, () -> ds.get(KeyFactory.create_key("Team", "b")));
			assertEquals("c", ds.get(KeyFactory.create_key("Team", "c")).get_key().get_name_id());
		} finally {
			ds.close();
		}
	}

	static List<String> keys(KvIterator it) {
		List<String> out = new ArrayList<>();
		while (it.has_next())
			out.add(it.next().get_key().toString());
		return out;
	}

	/**
	 * Shared checks run before close, after reopen and after flush. Each value is its key times
	 * ten, and both the deleted key 3 and the never-inserted key 1000 read null.
	 */
	static void assertKeyValues(Datastore ds) {
		KvController kc = ds.get_kv_controller();
		KeyValue scores = kc.get_index("scores");
		KeyValue names = kc.get_index("names");
		for (long i : new long[] { 0, 1, 2, 4, 199 })
			assertEquals(Long.valueOf(i * 10), scores.get_long(scores.create_LKey(i)));
		assertEquals(null, scores.get_long(scores.create_LKey(3)));
		assertEquals(null, scores.get_long(scores.create_LKey(1000)));
		assertEquals("v7", names.get_string(names.create_SKey("k7")));
		assertEquals(null, names.get_string(names.create_SKey("k3")));
		// The default range keeps the start and drops the end, and key 3 is gone, so 2 to 6 yields
		// 2, 4, 5. An EXCLUSIVE start with an INCLUSIVE end yields 4, 5, 6.
		assertEquals(List.of("2", "4", "5"), keys(scores.iterator(new KvQuery().set_range(scores.create_LKey(2), scores.create_LKey(6)))));
		assertEquals(List.of("4", "5", "6"), keys(scores.iterator(new KvQuery().set_range(scores.create_LKey(2),
				RangePolicy.EXCLUSIVE, scores.create_LKey(6), RangePolicy.INCLUSIVE))));
		// Sort 1 is descending, so the largest key, 199, comes first.
		assertEquals(List.of("199", "198"), keys(scores.iterator(new KvQuery().set_sort(1))).subList(0, 2));
		// A one-key range inclusive at both ends returns that key, even in descending order.
		assertEquals(List.of("4"), keys(scores.iterator(new KvQuery().set_sort(1).set_range(scores.create_LKey(4),
				RangePolicy.INCLUSIVE, scores.create_LKey(4), RangePolicy.INCLUSIVE))));
		// String keys compare by characters, so k10 sorts before k2.
		assertEquals(List.of("k0", "k1", "k10"), keys(names.iterator(new KvQuery())).subList(0, 3));
		assertEquals(List.of("k99", "k98"), keys(names.iterator(new KvQuery().set_sort(1))).subList(0, 2));
	}

	@Test
	public void keyValueIndexesSurviveReopenAndFlush() {
		String path = dir("kv");
		Datastore ds = open(path, 624);
		KvController kc = ds.get_kv_controller();
		assertTrue(kc.create_if_not_exist(new IdxConfig("scores", KvType.KEY_LONG, KvType.VALUE_LONG)));
		kc.create_if_not_exist(new IdxConfig("names", KvType.KEY_STRING, KvType.VALUE_STRING).set_key_len(20).set_value_len(20));
		KeyValue scores = kc.get_index("scores");
		KeyValue names = kc.get_index("names");
		// enough keys for branch nodes
		for (int i = 0; i < 200; i++) {
			scores.insert_long(scores.create_LKey(i), i * 10L);
			names.insert_string(names.create_SKey("k" + i), "v" + i);
		}
		assertEquals(null, scores.get_long(scores.create_LKey(5)), "not committed yet");
		// Each index commits on its own, and the deletes below need a second commit before they
		// are visible.
		scores.commit();
		names.commit();
		scores.delete(scores.create_LKey(3));
		names.delete(names.create_SKey("k3"));
		scores.commit();
		names.commit();
		assertKeyValues(ds);
		ds.close();

		Datastore ds2 = open(path, 624);
		// create_if_not_exist returns false once the index exists, here after a reopen.
		assertEquals(false, ds2.get_kv_controller().create_if_not_exist(new IdxConfig("scores", KvType.KEY_LONG, KvType.VALUE_LONG)));
		assertKeyValues(ds2);
		// Flushing and reopening checks that the indexes can be read with an empty log.
		ds2.ds_controller.keyAllocator.flush();
		ds2.close();

		Datastore ds3 = open(path, 624);
		try {
			assertKeyValues(ds3);
		} finally {
			ds3.close();
		}
	}
}
