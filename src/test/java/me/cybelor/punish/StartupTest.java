/*
 * Checks startup: the defaults written on a first start, connecting and registering the commands,
 * stopping when the database settings are missing, wrong or unreachable, messages read back from
 * an edited config, and the deletion of expired records after connecting. Most tests write the
 * config first; the first one starts with none.
 */
package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class StartupTest extends PluginHarness {

    @Test
    void firstStartWritesEveryDefaultAndStopsWithoutDatabaseSettings() throws Exception {
        // No config exists, so every database setting is empty and the plugin reports that it is
        // shutting down.
        start();
        assertTrue(printed("Invalid MongoDB information. Shutting down"));
        // The test requires server.run to return within five seconds after that message.
        assertTimeoutPreemptively(Duration.ofSeconds(5), server::run);
        String config = Files.readString(configFile());
        // Keys given with a value are checked for their exact default; the others only for being
        // present.
        for (String key : new String[] {"mongoDB-uri: ''", "mongoDB-database: ''", "mongoDB-BannedCollection: ''", "mongoDB-MutedCollection: ''",
                "mongoDB-HistoryCollection: ''", "lockDown: false", "prefix: '&4[&cPunish&4] &r'", "broadcastPrefix:", "staffChatPrefix:",
                "silentPrefix:", "playerBannedMessage: '{prefix}&cYou are banned for {n}&a&l{t}'", "playerBannedBroadcastMessage:",
                "playerMutedMessage:", "playerMutedBroadcastMessage:", "playerUnbannedBroadcastMessage:", "playerUnmutedMessage:",
                "playerUnmutedBroadcastMessage:", "playerKickMessage:", "playerKickBroadcastMessage:"}) {
            assertTrue(config.contains(key), key);
        }
    }

    @Test
    void connectsOffTheMainThreadAndRegistersTheCommands() throws Exception {
        startConnected();
        for (String command : new String[] {"ban", "tempban", "mute", "tempmute", "unban", "unmute", "history", "ipkick", "lockdown", "freeze",
                "unfreeze", "dupeip", "staffchat", "commandspy"}) {
            // Each command has to be registered with the server.
            assertNotNull(server.getPluginCommand(command), command);
        }
        // A command with no arguments answers with its usage.
        assertTrue(run("ban").contains("usage: /ban <player> [-s]"));
    }

    @Test
    void missingCollectionStopsTheServer() throws Exception {
        // The config names a history collection the database does not have, so connecting fails.
        writeConfig(uri(), "bans mutes nothere");
        start();
        await(() -> printed("Failed to connect to MongoDB. Shutting down"));
        assertTimeoutPreemptively(Duration.ofSeconds(5), server::run);
        // The connected message must not appear after the failure.
        assertFalse(printed("Database connected"));
    }

    @Test
    void unreachableServerStopsTheServer() throws Exception {
        // A 300 ms selection timeout makes the failure come quickly once the database is shut
        // down.
        writeConfig("mongodb://127.0.0.1:" + (mongo.getLocalAddress().getPort()) + "/?serverSelectionTimeoutMS=300", "bans mutes history");
        mongo.shutdownNow();
        start();
        await(() -> printed("Failed to connect to MongoDB. Shutting down"));
        assertTimeoutPreemptively(Duration.ofSeconds(5), server::run);
    }

    @Test
    void messagesAreReadBackFromTheEditedConfig() throws Exception {
        // In playerBannedMessage, {n} becomes a line break and {t} the time left, as the kick line
        // below shows.
        startConnected("prefix: '&9[P] {p}'", "broadcastPrefix: '&e[B] '", "playerBannedMessage: '{prefix}&cOut {p}{n}for {t}'",
                "playerBannedBroadcastMessage: '{bprefix}&6{p} is gone for {t}'");
        String said = run("join Alice 127.0.0.2", "tempban Alice 2 h");
        // The broadcast uses the edited broadcast prefix and shows the two hours as 2 Hours 0
        // Minutes 0 Seconds.
        assertTrue(said.contains("[console] \u00a7e[B] \u00a76Alice is gone for 2 Hours 0 Minutes 0 Seconds"), said);
        assertTrue(said.contains("Alice was kicked: \u00a79[P] \u00a7cOut Alice\nfor "), said);
        assertTrue(said.contains("[console] \u00a79[P] \u00a76Alice has been banned"), said);
    }

    @Test
    void sweepAfterConnectingDeletesOnlyExpiredTimedRecords() throws Exception {
        long now = System.currentTimeMillis();
        // The uuids are plain labels; of the three bans only the one whose end has passed should
        // go, while -1 and a future end stay.
        collection("bans").insertMany(java.util.List.of(new Document("uuid", "expired").append("end", now - 1000).append("ip", "-1"),
                new Document("uuid", "running").append("end", now + 60_000).append("ip", "-1"),
                new Document("uuid", "permanent").append("end", -1L).append("ip", "-1")));
        collection("mutes").insertMany(java.util.List.of(new Document("uuid", "expired").append("end", now - 1000).append("ip", "127.0.0.9"),
                new Document("uuid", "permanent").append("end", -1L).append("ip", "-1")));
        startConnected();
        // The deletion happens after connecting, so the test waits for the counts to drop.
        await(() -> collection("bans").countDocuments() == 2 && collection("mutes").countDocuments() == 1);
        assertNull(collection("bans").find(new Document("uuid", "expired")).first());
        assertEquals(1, collection("mutes").countDocuments(new Document("uuid", "permanent")));
    }
}
