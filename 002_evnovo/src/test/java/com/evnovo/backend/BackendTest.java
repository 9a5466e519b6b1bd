/*
 * Runs four JUnit tests in a fixed order against the backend. The first two use the shared
 * DbPlayers store: seeding and listing players, then avatar, player-info and person storage. The
 * third round-trips a UserInfo payload and builds one random entity with one property of each
 * type. The last starts an EpHost on its own thread and adds and fetches users through an
 * EpClient.
 */
package com.evnovo.backend;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.evnovo.backend.common.GenInfo;
import com.evnovo.backend.common.GetUserInfo;
import com.evnovo.backend.common.PlayerInfo;
import com.evnovo.backend.common.UserInfo;
import com.evnovo.backend.db.DbPlayers;
import com.evnovo.backend.db.RandomData;
import com.evnovo.backend.db.RandomEntity;
import com.evnovo.backend.db.Test_DbPlayers;
import com.evnovo.backend.ep.EPoint;
import com.evnovo.client.EpClient;
import com.evnovo.ep_api.EpMessage;
import com.evnovo.ep_host.EpHost;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.KeyFactory;

// DbPlayers keeps one store (g:/data/ instance 501, under target/) for the whole run; the host test closes it, so it runs last
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BackendTest {

	@Test
	@Order(1)
	public void testDbPlayersListsPlayersInCountryOrder() {
		// Test_DbPlayers.main is run only for its effect on the shared store; afterwards the store
		// must hold more than 50 players.
		Test_DbPlayers.main(new String[0]);
		DbPlayers db = DbPlayers.get_instance();
		ArrayList<PlayerInfo> players = db.get_players();
		// Equal sizes mean every user has exactly one PlayerInfo entry.
		assertEquals(db.get_users().size(), players.size());
		assertTrue(players.size() > 50);
		// Each adjacent pair must satisfy String.compareTo <= 0, so "DE" may precede "US" and
		// equal countries may sit together; the list is sorted ascending by country.
		for (int i = 1; i < players.size(); i++)
			assertTrue(players.get(i - 1).country.compareTo(players.get(i).country) <= 0);
	}

	@Test
	@Order(2)
	public void avatarPlayerInfoAndPerson() {
		DbPlayers db = DbPlayers.get_instance();
		db.add_user("ava", "pw", "127.0.0.1", "Linux", "Ava", "ava@mail.example", "US", "p");
		db.add_avatar("ava", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, db.get_avatar("ava"));
		// An unknown user gives null here and in get_PlayerInfo, not an exception.
		assertNull(db.get_avatar("nobody"));

		db.edit_player_info("ava", "Ava B", "b@mail.example", "DE", "q");
		PlayerInfo p = db.get_PlayerInfo("ava");
		assertEquals("Ava B", p.name);
		assertEquals("DE", p.country);
		assertEquals("b@mail.example", p.mail);
		assertNull(db.get_PlayerInfo("nobody"));

		Entity person = new Entity("e_person", "ava");
		person.set_property("age", 42L);
		db.add_person_entity(person);
		// The entity is read straight from the datastore under a key built from the same kind and
		// name, so add_person_entity must store it under that key.
		long age = db.datastore.get(KeyFactory.create_key("e_person", "ava")).get_property("age");
		assertEquals(42L, age);
	}

	@Test
	@Order(3)
	public void payloadsAndRandomEntities() {
		UserInfo u = new UserInfo();
		// A long name with a non-ASCII character checks that to_bytes and from_bytes keep
		// multibyte text whole.
		u.username = "a-rather-long-user-name-with-\u00fcmlauts";
		u.password = "a-rather-long-password-too";
		u.ip = "127.0.0.1";
		u.os = "Linux x86_64 Debian";
		u.created = 7;
		u.last_login = 8;
		UserInfo r = UserInfo.from_bytes(u.to_bytes());
		assertEquals(u.username, r.username);
		assertEquals(u.os, r.os);
		assertEquals(8, r.last_login);

		RandomEntity re = new RandomEntity();
		RandomEntity.RKind kind = new RandomEntity.RKind();
		kind.kind = "k";
		// One property for every entry of re.types, so rand_entity has to produce a value of each
		// supported type.
		kind.properties = new RandomEntity.RProperty[re.types.length];
		for (int i = 0; i < re.types.length; i++) {
			kind.properties[i] = new RandomEntity.RProperty();
			kind.properties[i].name = "p" + i;
			kind.properties[i].type = re.types[i];
		}
		Entity e = re.rand_entity(kind);
		assertEquals(re.types.length, e.get_properties().size());
		assertTrue(e.get_property("p7") instanceof byte[]);
	}

	@Test
	@Order(4)
	public void addAndGetUserThroughTheHost() throws Exception {
		// The host listens on the client's port and routes requests to EPoint, named by its class.
		EpHost host = new EpHost(EpClient.PORT, EpClient.RECEIVER + "=" + EPoint.class.getName());
		// serve blocks, so it runs on its own thread; the finally block closes the host and joins,
		// even if an assertion fails.
		Thread serving = new Thread(host::serve);
		serving.start();
		try {
			GenInfo g = new RandomData().rand_user();
			// The nanoTime suffix keeps the name from clashing with users already in the store.
			g.username = "host-user-" + System.nanoTime();
			g.profile = "a profile that is longer than the hundred bytes the payload buffers used to have, "
					+ "so that it would not have fitted";
			EpClient client = new EpClient();
			// Type 2, subtype 1 adds a user; success is error code 0 with the subtype echoed.
			EpMessage r = client.ep_call(new EpMessage(2, 1, g.to_bytes()));
			assertEquals(0, r.get_ecode());
			assertEquals(1, r.get_subtype());

			GetUserInfo gu = new GetUserInfo();
			gu.username = g.username;
			r = client.ep_call(new EpMessage(2, 2, gu.to_bytes()));
			assertEquals(0, r.get_ecode());
			assertEquals(2, r.get_subtype());
			UserInfo u = UserInfo.from_bytes(r.get_data());
			assertEquals(g.username, u.username);
			assertNotEquals(g.password, u.password, "the password is stored hashed");
			assertEquals(g.ip, u.ip);
			assertEquals(g.os, u.os);
			// A freshly added account has a positive creation time equal to its last login.
			assertTrue(u.created > 0 && u.created == u.last_login);

			GenInfo other = new RandomData().rand_user();
			other.username = g.username;
			other.password = g.password + "-other";
			// A second add under the same name with a changed password; only the stored password
			// read back afterwards is checked.
			client.ep_call(new EpMessage(2, 1, other.to_bytes()));
			r = client.ep_call(new EpMessage(2, 2, gu.to_bytes()));
			assertEquals(u.password, UserInfo.from_bytes(r.get_data()).password, "a second add does not take the account over");

			// Subtype 9 is not handled: the reply carries error code 1 and the text "unknown
			// request".
			r = client.ep_call(new EpMessage(2, 9, new byte[0]));
			assertEquals(1, r.get_ecode());
			assertEquals("unknown request", new String(r.get_data()));
		} finally {
			host.close();
			serving.join();
		}
	}
}
