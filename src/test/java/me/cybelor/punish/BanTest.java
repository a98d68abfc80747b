/*
 * Checks ban, tempban and unban through console commands against a running plugin with four
 * players: two accounts share one address, one has its own, and one is an op. Each test types
 * commands through run, which ticks once and returns what was printed, then reads the bans and
 * history collections by player UUID to see what was stored. Banning an online player also bans
 * the other account on its address unless that account is already banned. History is written only
 * for the named target.
 */
package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BanTest extends PluginHarness {

    @BeforeEach
    void players() throws Exception {
        startWithPlayers();
    }

    @Test
    void banIsPermanentForTheTargetAndItsAddressAndWritesHistory() {
        String said = run("ban Alice");
        // With _id and uuid stripped, only end and ip are left; -1 is the end of a permanent ban,
        // and Bob's record carries Alice's address because both joined on it.
        assertEquals(new Document("end", -1L).append("ip", "127.0.0.2"), without(record("bans", "Alice")));
        assertEquals(new Document("end", -1L).append("ip", "127.0.0.2"), without(record("bans", "Bob")));
        // Both accounts on the address are kicked, not only the target.
        assertTrue(said.contains("Alice was kicked: ") && said.contains("Bob was kicked: "), said);
        // Carol, who is not an op, gets the broadcast form, while Dave, the op, gets the silent
        // form that names who banned.
        assertTrue(said.contains("[to Carol] \u00a74[\u00a7cPunish \u00a7a\u00a7lBroadcast\u00a7r\u00a74] \u00a7r\u00a76Alice has been banned for \u00a7a\u00a7lEternity"), said);
        assertTrue(said.contains("[to Dave] \u00a74[\u00a7cPunish \u00a7a\u00a7lSilent\u00a7r\u00a74] \u00a7r\u00a76Alice has been banned by CONSOLE"), said);
        List<Document> bans = record("history", "Alice").getList("bans", Document.class);
        assertEquals(1, bans.size());
        assertEquals(-1L, bans.get(0).getLong("endOfBan"));
        // The start is taken from the clock when the command runs, so a ten-second window allows
        // for a slow run.
        assertTrue(Math.abs(System.currentTimeMillis() - bans.get(0).getLong("startOfBan")) < 10_000);
        // The account banned through the shared address gets no history entry.
        assertNull(record("history", "Bob"));
        // A second ban is refused and, as the next line checks, adds no second history entry.
        assertTrue(run("ban Alice").contains("Alice is already banned"));
        assertEquals(1, record("history", "Alice").getList("bans", Document.class).size());
    }

    @Test
    void silentTempbanEndsAfterTheDurationAndIsToldOnce() {
        long before = System.currentTimeMillis();
        String said = run("tempban Alice 2 h -s");
        long end = record("bans", "Alice").getLong("end");
        // 2 h is 2 × 3,600,000 = 7,200,000 ms, so the end must lie between the time before the
        // command plus that and the time of this check plus that.
        assertTrue(end >= before + 7_200_000 && end <= System.currentTimeMillis() + 7_200_000);
        assertEquals(end, record("bans", "Bob").getLong("end"));
        // Counting exactly one console line catches the message being printed twice.
        assertEquals(1, count(said, "[console] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a76Alice has been banned"), said);
        // The -s flag hides the message from non-op players, but the op still sees it.
        assertFalse(said.contains("[to Carol]"), said);
        assertTrue(said.contains("[to Dave] ") && said.contains("Alice has been banned by CONSOLE"), said);
        assertEquals(end, record("history", "Alice").getList("bans", Document.class).get(0).getLong("endOfBan"));
    }

    @Test
    void tempbanRefusesBadDurationsAndUnits() {
        assertTrue(run("tempban Alice two h").contains("Duration must be an integer"));
        assertTrue(run("tempban Alice 0 h").contains("Duration can't be lower than 1"));
        assertTrue(run("tempban Alice 2 w").contains("Couldn't find the TimeUnit"));
        // An unknown flag in the last slot makes the command answer with its usage.
        assertTrue(run("tempban Alice 2 h -x").contains("usage: /tempban <player> <duration> <unit> [-s]"));
        // None of the refused commands stored a record.
        assertEquals(0, collection("bans").countDocuments());
    }

    @Test
    void unbanDeletesEveryRecordOnTheStoredAddress() {
        // Erin's ban is on another address, so it has to survive Alice's unban.
        run("ban Alice", "join Erin 127.0.0.5", "ban Erin");
        String said = run("unban Alice");
        assertTrue(said.contains("[to Carol] ") && said.contains("Alice has been unbanned"), said);
        assertTrue(said.contains("Bob has been unbanned"), said);
        assertNull(record("bans", "Alice"));
        assertNull(record("bans", "Bob"));
        assertNotNull(record("bans", "Erin"));
        // After the first unban no record is left, so even a silent retry reports that Alice is
        // not banned.
        assertTrue(run("unban Alice -s").contains("Alice is not banned"));
        // Alice can join again on her old address, so no ban on that address remains.
        assertTrue(run("join Alice 127.0.0.2").contains("Alice joined"));
    }

    @Test
    void offlineTargetIsBannedWithoutAddressAndItsUnbanSweepsNoOther() {
        // Offline targets are banned with the ip "-1", and nothing spreads to Bob.
        run("leave Alice", "leave Carol", "ban Alice", "ban Carol -s");
        assertEquals("-1", record("bans", "Alice").getString("ip"));
        assertNull(record("bans", "Bob"));
        run("unban Alice");
        // Carol's record also has the ip "-1", so this checks that unbanning Alice does not treat
        // "-1" as a shared address.
        assertNotNull(record("bans", "Carol"));
    }

    @Test
    void sharedAddressSkipsAccountsThatAreAlreadyBanned() {
        // Bob is already banned under another ip, so banning Alice must not add a second record
        // for him.
        collection("bans").insertOne(new Document("uuid", server.getOfflinePlayer("Bob").getUniqueId().toString()).append("end", -1L).append("ip", "x"));
        String said = run("ban Alice");
        assertEquals(1, collection("bans").countDocuments(new Document("ip", "x")));
        assertEquals(2, collection("bans").countDocuments());
        assertFalse(said.contains("Bob has been banned"), said);
    }

    @Test
    void tabCompletionOffersNamesUnitsAndTheSilentFlag() {
        // Completion offers the online names for the player slot, the -s flag after the player,
        // the unit short forms in TimeUnits order after a duration, and nothing after the flag.
        assertEquals("[Alice, Bob, Carol, Dave]", run("complete ban "));
        assertEquals("[-s]", run("complete mute Alice "));
        assertEquals("[s, m, h, d, mo, y]", run("complete tempban Alice 2 "));
        assertEquals("[-s]", run("complete tempmute Alice 2 h "));
        assertEquals("[]", run("complete tempmute Alice 2 h -s "));
    }

    @Test
    void usagePermissionAndUnknownPlayerErrors() {
        assertTrue(run("ban Alice -x").contains("usage: /ban <player> [-s]"));
        // Carol is not an op, so she is refused and nothing is stored.
        assertTrue(run("as Carol /ban Alice").contains("[to Carol] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou don't have permission to do that"));
        assertTrue(run("ban Nobody").contains("Couldn't find the player"));
        assertEquals(0, collection("bans").countDocuments());
    }

    /**
     * Removes the generated _id and the uuid so a record can be compared with a fixed Document;
     * the record passed in is changed.
     */
    private static Document without(Document record) {
        record.remove("_id");
        record.remove("uuid");
        return record;
    }
}
