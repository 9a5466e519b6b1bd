/*
 * Writes one entity that has a parent key and four value types through EntityCodec into a buffered
 * e_0000 data file, then reads it back from the returned offset. The test compares the key path,
 * the parent path and every property. Property names become ids through an in-memory NameRegistry.
 */
package com.evnovo.kvs.datastore;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;

public class EntityCodecTest {

	private static final String[] NAMES = { "country", "profile", "score", "avatar" };

	/**
	 * Ids are 1-based: id n is NAMES[n-1], and lookupId returns indexOf plus one. An unknown name
	 * therefore gives 0, because indexOf yields -1.
	 */
	private static final NameRegistry REGISTRY = new NameRegistry() {
		public String lookupName(int id) {
			return NAMES[id - 1];
		}

		public short lookupId(String name) {
			return (short) (Arrays.asList(NAMES).indexOf(name) + 1);
		}

		public String[] listNames() {
			return NAMES;
		}
	};

	@Test
	public void entityWithEachValueTypeReadsBackFromItsRecord() throws Exception {
		EntityCodec codec = new EntityCodec(new DataFile("e_0000", "rw", DataFile.MODE_BUFFERED));
		Key parent = KeyFactory.create_key("user", "alice");
		Entity e = new Entity("player_info", "alice", parent);
		e.set_property("country", "PL");
		e.set_property("profile", "a profile longer than eight bytes");
		e.set_property("score", 1234567890123L);
		e.set_property("avatar", new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 });

		// readEntity needs exactly the offset that writeEntity returned, because that offset is
		// the only handle the test keeps on the record.
		long offset = codec.writeEntity(e, REGISTRY);
		Entity back = codec.readEntity(offset, REGISTRY);

		assertEquals(e.get_key().get_path(), back.get_key().get_path());
		assertEquals("user:alice", back.get_key().get_parent().get_path());
		assertEquals("PL", back.get_property("country"));
		assertEquals("a profile longer than eight bytes", back.get_property("profile"));
		assertEquals(1234567890123L, (Long) back.get_property("score"));
		assertArrayEquals(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }, (byte[]) back.get_property("avatar"));
	}
}
