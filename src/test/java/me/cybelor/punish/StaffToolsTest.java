/*
 * Checks the staff commands ipkick, lockdown, freeze, unfreeze, dupeip, staffchat and commandspy
 * with the shared four-player setup. Several of them act on the whole group of players on the
 * named player's address rather than on that player alone. The server's list command prints each
 * online player's name, address and position, which the tests use to see who is still online and
 * where they stand.
 */
package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StaffToolsTest extends PluginHarness {

    @BeforeEach
    void players() throws Exception {
        startWithPlayers();
    }

    @Test
    void ipkickKicksEveryoneOnTheAddress() {
        // Naming Bob kicks Alice too, and the broadcast names Alice.
        String said = run("ipkick Bob");
        assertTrue(said.contains("Alice was kicked: \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou have been kicked from the server"), said);
        assertTrue(said.contains("Bob was kicked: "), said);
        assertTrue(said.contains("[to Carol] \u00a74[\u00a7cPunish \u00a7a\u00a7lBroadcast\u00a7r\u00a74] \u00a7r\u00a7cAlice\u00a76 has been kicked from the server"), said);
        // Only Carol and Dave, on their own addresses, remain online.
        assertEquals("Carol 127.0.0.3 0.0 64.0 0.0\nDave 127.0.0.4 0.0 64.0 0.0", run("list"));
    }

    @Test
    void lockdownKicksThoseWithoutPermissionAndSurvivesARestart() throws Exception {
        // Lockdown kicks every player without permission, while Dave, the op, stays.
        String said = run("lockdown");
        assertTrue(said.contains("Alice was kicked: The server is in lockdown") && said.contains("Carol was kicked"), said);
        assertFalse(said.contains("Dave was kicked"), said);
        // The flag is written to config.yml, so it holds after a restart.
        assertTrue(Files.readString(configFile()).contains("lockDown: true"));
        start();
        // start loads the plugin again in the same folder; the second connection line shows the
        // restarted plugin is ready.
        await(() -> count(String.join("\n", output), "Database connected") == 2);
        assertTrue(run("join Erin 127.0.0.5").contains("Erin could not join: The server is in lockdown"));
        // Once op, the same player may join during lockdown.
        assertTrue(run("op Erin", "join Erin 127.0.0.5").contains("Erin joined"));
        // A second lockdown command turns it off.
        assertTrue(run("lockdown").contains("The server has exited lockdown mode"));
        assertTrue(run("join Alice 127.0.0.2").contains("Alice joined"));
    }

    @Test
    void freezeHoldsTheAddressGroupAndUnfreezeReleasesIt() {
        String said = run("freeze Alice");
        assertTrue(said.contains("Freezing Alice") && said.contains("Freezing Bob") && !said.contains("Freezing Carol"), said);
        run("tp Alice 10 70 10", "tp Bob 5 5 5", "tp Carol 7 7 7");
        for (int tick = 0; tick < 4; tick++) {
            server.tick();
        }
        // Within four ticks Alice and Bob are back at their frozen positions, while Carol, who is
        // not frozen, keeps her new one.
        assertEquals("Alice 127.0.0.2 0.0 64.0 0.0\nBob 127.0.0.2 0.0 64.0 0.0\nCarol 127.0.0.3 7.0 7.0 7.0\nDave 127.0.0.4 0.0 64.0 0.0", run("list"));
        // Bob was frozen as part of Alice's address group, so freezing him directly is refused.
        assertTrue(run("freeze Bob").contains("Bob is already freezed"));

        // Unfreezing Bob releases the whole group, after which a teleport holds.
        said = run("unfreeze Bob");
        assertTrue(said.contains("Unfreezed Alice") && said.contains("Unfreezed Bob"), said);
        run("tp Alice 10 70 10");
        for (int tick = 0; tick < 4; tick++) {
            server.tick();
        }
        assertTrue(run("list").startsWith("Alice 127.0.0.2 10.0 70.0 10.0"));
        assertTrue(run("unfreeze Alice").contains("Alice isn't freezed"));
    }

    @Test
    void dupeipListsThePlayersOnTheAddress() {
        String said = run("dupeip Alice");
        // Only the players on Alice's address are listed.
        assertTrue(said.contains("\u00a76Alice") && said.contains("\u00a76Bob") && !said.contains("Carol"), said);
        assertTrue(run("dupeip Nobody").contains("Couldn't find the player"));
    }

    @Test
    void staffchatReachesOnlyItsHolders() {
        // The two spaces are kept, so the message is passed on as typed.
        String said = run("as Dave /staffchat hello  team");
        assertTrue(said.contains("[to Dave] \u00a74[\u00a7cPunish \u00a7a\u00a7lStaffChat\u00a7r\u00a74] \u00a7rhello  team"), said);
        // The console gets the staff chat, Alice does not.
        assertTrue(said.contains("[console] ") && !said.contains("[to Alice]"), said);
        assertTrue(run("as Alice /staffchat hi").contains("[to Alice] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a7cYou don't have permission to do that"));
    }

    @Test
    void commandspyTogglesSeeingTheTargetsCommands() {
        assertTrue(run("as Dave /commandspy Alice").contains("You are now spying on Alice"));
        // Only the spied player's commands are echoed to the spy.
        assertTrue(run("as Alice /dupeip Bob").contains("[to Dave] \u00a74[\u00a7cPunish\u00a74] \u00a7r\u00a76Alice Has executed the command /dupeip Bob"));
        assertFalse(run("as Bob /dupeip Bob").contains("[to Dave]"));
        assertTrue(run("as Dave /commandspy Alice").contains("You are no longer spying on Alice"));
        assertFalse(run("as Alice /dupeip Bob").contains("[to Dave]"));
        assertTrue(run("as Dave /commandspy Dave").contains("You can't spy on yourself"));
        // From the console the command prints nothing.
        assertEquals("", run("commandspy Alice"));
    }
}
