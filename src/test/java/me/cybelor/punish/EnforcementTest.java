/*
 * Checks how stored bans and mutes are enforced at login and in chat, inserting records straight
 * into the collections where a test needs a given starting state. A record matches a player by
 * UUID or by ip, and an expired timed record found at login or in chat is deleted instead of
 * enforced. Each test starts the plugin itself, because one needs the database unreachable and
 * another needs lockdown set in the config.
 */
package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class EnforcementTest extends PluginHarness {

    /**
     * Stores the record under the UUID the server gives that name, so Zed stands for an account
     * that never joined and can match only by ip.
     */
    private void insert(String collection, String uuidOf, String ip, long end) {
        collection(collection).insertOne(new Document("uuid", server.getOfflinePlayer(uuidOf).getUniqueId().toString()).append("end", end).append("ip", ip));
    }

    @Test
    void loginIsRefusedForUuidAndAddressBansWithTheTimeLeft() throws Exception {
        startConnected();
        // Alice joins first so that the ban stores her address; she then comes back on another
        // address to show the UUID alone still refuses her.
        run("join Alice 127.0.0.2", "tempban Alice 1 h");
        String said = run("join Alice 127.0.0.9");
        // A one-hour ban checked moments later reads 0 Hours 59 Minutes and a seconds count that
        // starts with 5, so the check stops after that digit.
        assertTrue(said.startsWith("Alice could not join: \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou are banned for \n\u00a7a\u00a7l0 Hours 59 Minutes 5"), said);
        // Bob never joined before, but he uses Alice's stored address, so the ip match refuses
        // him.
        said = run("join Bob 127.0.0.2");
        assertTrue(said.startsWith("Bob could not join: ") && said.contains("Minutes"), said);
        // With ip "-1" the record can match only by UUID; an end of -1 is shown as Eternity.
        insert("bans", "Carol", "-1", -1L);
        assertTrue(run("join Carol 127.0.0.3").endsWith("You are banned for \n\u00a7a\u00a7lEternity"));
    }

    @Test
    void expiredBansAreDeletedAtLoginForUuidAndAddress() throws Exception {
        startConnected();
        // Both records ended a second ago; Alice's matches by UUID, Zed's matches Bob only by
        // address.
        insert("bans", "Alice", "127.0.0.2", System.currentTimeMillis() - 1000);
        insert("bans", "Zed", "127.0.0.3", System.currentTimeMillis() - 1000);
        assertEquals("Alice joined", run("join Alice 127.0.0.2"));
        assertEquals("Bob joined", run("join Bob 127.0.0.3"));
        // Both expired records were deleted during login.
        assertEquals(0, collection("bans").countDocuments());
        insert("bans", "Carol", "127.0.0.4", System.currentTimeMillis() - 1000);
        // Carol's own record has expired, but a permanent record on the address she uses still
        // refuses her.
        insert("bans", "Zed", "127.0.0.5", -1L);
        assertTrue(run("join Carol 127.0.0.5").endsWith("You are banned for \n\u00a7a\u00a7lEternity"));
    }

    @Test
    void lockdownStillRefusesAPlayerWhoseBanRanOut() throws Exception {
        startConnected("lockDown: true");
        insert("bans", "Alice", "127.0.0.2", System.currentTimeMillis() - 1000);
        insert("bans", "Zed", "127.0.0.3", System.currentTimeMillis() - 1000);
        // Lockdown refuses both players, yet the expired records are still deleted, as the count
        // below checks.
        assertEquals("Alice could not join: The server is in lockdown", run("join Alice 127.0.0.2"));
        assertEquals("Bob could not join: The server is in lockdown", run("join Bob 127.0.0.3"));
        assertEquals(0, collection("bans").countDocuments());
    }

    @Test
    void loginIsRefusedUntilTheDatabaseIsConnected() throws Exception {
        // The database is shut down before start, so the plugin never connects; with a 2000 ms
        // timeout the join comes while the attempt is still pending.
        writeConfig("mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/?serverSelectionTimeoutMS=2000", "bans mutes history");
        mongo.shutdownNow();
        start();
        assertEquals("Alice could not join: The server is still starting", run("join Alice 127.0.0.2"));
    }

    @Test
    void mutedPlayersCannotChat() throws Exception {
        startConnected();
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "mute Alice");
        String said = run("as Alice hello");
        // The mute notice goes only to the sender and the chat line reaches no one, while Bob's
        // line reaches both players and the console.
        assertEquals("[to Alice] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou are muted for \u00a76Eternity", said);
        assertEquals("[to Alice] <Bob> hi\n[to Bob] <Bob> hi\n[console] <Bob> hi", run("as Bob hi"));
    }

    @Test
    void chatChecksAddressMutesAndDeletesExpiredOnes() throws Exception {
        startConnected();
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3");
        insert("mutes", "Zed", "127.0.0.2", System.currentTimeMillis() + 60_000);
        // Zed's record matches Alice only by address; 60,000 ms checked a moment later reads 0
        // Hours 0 Minutes and a seconds count starting with 5.
        assertTrue(run("as Alice hello").startsWith("[to Alice] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou are muted for \u00a760 Hours 0 Minutes 5"));
        collection("mutes").deleteMany(new Document());
        // Bob's record has expired and has no address, and Alice's only match is an expired
        // address record, so both chat and both records are deleted.
        insert("mutes", "Bob", "-1", System.currentTimeMillis() - 1000);
        insert("mutes", "Zed", "127.0.0.2", System.currentTimeMillis() - 1000);
        assertTrue(run("as Bob hi").contains("[console] <Bob> hi"));
        assertTrue(run("as Alice hello").contains("[console] <Alice> hello"));
        assertEquals(0, collection("mutes").countDocuments());
        // Bob's own record has expired, but a permanent record on his address still mutes him.
        insert("mutes", "Bob", "-1", System.currentTimeMillis() - 1000);
        insert("mutes", "Zed", "127.0.0.3", -1L);
        assertEquals("[to Bob] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou are muted for \u00a76Eternity", run("as Bob hi"));
    }

    @Test
    void unbanSweepsOtherExpiredRecordsFirst() throws Exception {
        startConnected();
        run("join Alice 127.0.0.2", "ban Alice");
        insert("bans", "Zed", "-1", System.currentTimeMillis() - 1000);
        insert("mutes", "Zed", "-1", System.currentTimeMillis() - 1000);
        insert("mutes", "Yan", "-1", System.currentTimeMillis() + 60_000);
        run("unban Alice", "unmute Alice");
        // Unban and unmute also delete other players' records that have ended, while Yan's running
        // mute stays; the wait is needed because the deletion can finish after run returns.
        await(() -> collection("bans").countDocuments() == 0 && collection("mutes").countDocuments() == 1);
        assertNull(record("mutes", "Zed"));
    }
}
