/*
 * Declares a composite index on team's country and name and inserts four teams. It checks that a
 * query sorted by those two properties orders rows by country, then by name. It also checks that a
 * sort on country alone works and that the reversed property order is refused.
 */
package com.evnovo.kvs.ds.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.KindConfigs;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryIterator;

public class DeclaredIndexQueryTest {

	/**
	 * Deletes the whole directory first so each run starts from an empty store. deleteAll empties
	 * subdirectories before removing their parent, because File.delete fails on a non-empty
	 * directory.
	 */
	private static Datastore open(String dir, int n) {
		deleteAll(new File(dir));
		return Datastore.instance(new InstanceConfig(dir, n));
	}

	private static void deleteAll(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				deleteAll(c);
		f.delete();
	}

	private static List<Object> countries(Datastore ds, Query q) {
		List<Object> r = new ArrayList<Object>();
		QueryIterator it = ds.iterator(q);
		while (it.has_next())
			r.add(it.next().get_property("country"));
		return r;
	}

	// the query picks the declared index of several property ids, in their declared order
	@Test
	public void queryIsSortedThroughACompositeIndex() {
		Datastore ds = open("idx_611/", 611);
		try {
			KindConfigs.DeclaredIndex di = new KindConfigs.DeclaredIndex();
			di.kind = "team";
			di.auto = false;
			di.properties = new KindConfigs.DeclaredIndexProperty[] {
					new KindConfigs.DeclaredIndexProperty(new String[] { "country", "name" }, new int[2]) };
			ds.kind_configs().add_declared_index(di);

			String[][] d = { { "pl", "b" }, { "de", "z" }, { "pl", "a" }, { "de", "c" } };
			for (int i = 0; i < d.length; i++) {
				Entity e = new Entity("team", "t" + i);
				e.set_property("country", d[i][0]);
				e.set_property("name", d[i][1]);
				ds.insert(e);
			}
			List<Object> names = new ArrayList<Object>();
			QueryIterator it = ds.iterator(new Query("team").set_sort(new String[] { "country", "name" }, new int[2]));
			while (it.has_next())
				names.add(it.next().get_property("name"));
			// Worked order: de/c, de/z, pl/a, pl/b, so the names come back as c, z, a, b.
			assertEquals(Arrays.asList("c", "z", "a", "b"), names);
			// each property of a composite index also gets its own index
			assertEquals(Arrays.asList("de", "de", "pl", "pl"), countries(ds, new Query("team").set_sort("country", 0)));
			// Only the declared order country, name has an index, so asking for name, country
			// throws.
			assertThrows(RuntimeException.class,
					() -> ds.iterator(new Query("team").set_sort(new String[] { "name", "country" }, new int[2])));
		} finally {
			ds.close();
		}
	}
}
