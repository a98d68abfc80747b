/*
 * Checks mute, tempmute and unmute with the same four players as the ban tests: two accounts on
 * one address, one on its own, and an op. Like a ban, a mute spreads to the other account on the
 * target's address and is written to history only for the target. Unlike a ban, every muted
 * account is told directly.
 */
package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MuteTest extends PluginHarness {

    @BeforeEach
    void players() throws Exception {
        startWithPlayers();
    }

    @Test
    void muteIsPermanentForTheTargetAndItsAddressAndWritesHistory() {
        String said = run("mute Alice");
        // Bob's record comes from sharing Alice's address; Carol, on another address, gets none.
        assertEquals(-1L, record("mutes", "Alice").getLong("end"));
        assertEquals("127.0.0.2", record("mutes", "Bob").getString("ip"));
        assertNull(record("mutes", "Carol"));
        assertTrue(said.contains("[to Alice] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou are muted for \u00a76Eternity"), said);
        assertTrue(said.contains("[to Bob] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou are muted for \u00a76Eternity"), said);
        // Carol sees the broadcast exactly once even though two accounts were muted.
        assertEquals(1, count(said, "[to Carol] \u00a74[\u00a7cPunish \u00a7a\u00a7lBroadcast\u00a7r\u00a74] \u00a7r\u00a76Alice has been muted for"), said);
        assertEquals(-1L, record("history", "Alice").getList("mutes", Document.class).get(0).getLong("endOfMute"));
        // A repeat mute is refused even when silent.
        assertTrue(run("mute Alice -s").contains("Alice is already muted"));
    }

    @Test
    void tempmuteEndsAfterTheDurationAndIsAnnouncedOnce() {
        long before = System.currentTimeMillis();
        String said = run("tempmute Alice 10 m");
        long end = record("mutes", "Alice").getLong("end");
        // 10 m is 10 × 60,000 = 600,000 ms added to the time of the command.
        assertTrue(end >= before + 600_000 && end <= System.currentTimeMillis() + 600_000);
        assertEquals(end, record("mutes", "Bob").getLong("end"));
        assertEquals(1, count(said, "[to Carol] \u00a74[\u00a7cPunish \u00a7a\u00a7lBroadcast\u00a7r\u00a74] \u00a7r\u00a76Alice has been muted for"), said);
        // The console also gets exactly one line for the two accounts muted.
        assertEquals(1, count(said, "[console] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a76Alice has been muted"), said);
        assertEquals(end, record("history", "Alice").getList("mutes", Document.class).get(0).getLong("endOfMute"));
    }

    @Test
    void silentTempmuteTellsNoOneElse() {
        // With -s the shared-address account is still muted and the target is still told, but
        // Carol hears nothing.
        String said = run("tempmute Alice 1 d -s");
        assertNotNull(record("mutes", "Bob"));
        assertFalse(said.contains("[to Carol]"), said);
        assertTrue(said.contains("[to Alice] ") && said.contains("You are muted for"), said);
    }

    @Test
    void unmuteDeletesEveryRecordOnTheStoredAddressAndTellsThem() {
        run("mute Alice", "mute Carol");
        // Unmuting Bob also clears Alice's record because both share the address; Carol's mute is
        // on another address and stays.
        String said = run("unmute Bob -s");
        assertTrue(said.contains("[to Bob] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a76You have been unmuted"), said);
        assertTrue(said.contains("[to Alice] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a76You have been unmuted"), said);
        assertNull(record("mutes", "Alice"));
        assertNull(record("mutes", "Bob"));
        assertNotNull(record("mutes", "Carol"));
        // Alice's record went with Bob's unmute, so her own unmute finds nothing.
        assertTrue(run("unmute Alice").contains("Alice is not muted"));
    }
}
