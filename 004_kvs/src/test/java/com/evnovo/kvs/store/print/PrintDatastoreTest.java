/*
 * Fills a store with a shelf and, under it, three books and a note. It captures what
 * PrintDatastore and Test_16_print print and checks key lines: the KIND header, the parent key's
 * row, entity paths and totals, the Book index key count and the entities under one key.
 */
package com.evnovo.kvs.store.print;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;

// the kvs 2.0 printers on a store made here (instance 662), under target/print_test/
public class PrintDatastoreTest {

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Redirects System.out to an autoflushing buffer for one job and restores it in finally, so an
	 * exception from a printer still leaves the console intact.
	 */
	static String out(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	@Test
	public void printsRootTablesEntitiesKindsAndKeys() throws Exception {
		// Deletes the whole directory tree so that counts such as total_entities start from zero.
		delete(new File("print_test/"));
		Datastore ds = Datastore.instance(new InstanceConfig("print_test/", 662));
		try {
			Entity shelf = new Entity("Shelf", "s1");
			ds.insert(shelf);
			for (int i = 0; i < 3; i++) {
				Entity b = new Entity("Book", "b" + i, shelf.get_key());
				b.set_property("title", "t" + i);
				ds.insert(b);
			}
			Entity n = new Entity("Note", "n1", shelf.get_key());
			n.set_property("text", "hello");
			ds.insert(n);

			PrintDatastore p = new PrintDatastore(ds);
			String roots = out(p::print_root_tables);
			assertTrue(roots.contains("------------- KIND name_id -----------------"), roots);
			assertTrue(roots.contains("[Shelf:s1, "), roots); // the KEY_TABLE row of the parent key
			String entities = out(p::print_entities);
			assertTrue(entities.contains("path: Shelf:s1:Book:b2"), entities);
			// Five entities: the shelf, the three books and the note.
			assertTrue(entities.contains("total_entities: 5"), entities);

			Test_16_print t = new Test_16_print(ds);
			String kind = out(() -> t.print_kind("Book"));
			assertTrue(kind.contains("INDEX key count: 3"), kind); // TreeStat
			String key = out(() -> t.print_key("Shelf:s1")); // entities of two kinds under one key
			assertTrue(key.contains("[Shelf:s1:Note:n1, [text - hello]]"), key);
			assertTrue(key.contains("nkeys: 4"), key);
		} finally {
			ds.close();
		}
	}
}
