/*
 * Checks the history command: the start time shown as wall-clock time in the server's zone, pages
 * of five entries with the newest first, and the page and type errors. Alice joins before each
 * test, so every command has an online target.
 */
package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HistoryTest extends PluginHarness {

    @BeforeEach
    void players() throws Exception {
        startConnected();
        run("join Alice 127.0.0.2");
    }

    @Test
    void startedAtIsTheWallClockTimeInTheServersZone() {
        // The JVM's default zone is changed inside the loop and restored in finally, so later
        // tests keep their zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String id : new String[] {"Asia/Kolkata", "UTC"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // Kolkata is offset from UTC by five and a half hours, so a time shifted by the
                // offset twice, or not at all, would not match the expected wall clock.
                DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of(id));
                String before = format.format(Instant.now());
                run("mute Alice");
                String said = run("history Alice mutes");
                String after = format.format(Instant.now());
                // Formatting before and after the command covers a minute boundary crossed while
                // it runs.
                assertTrue(said.contains("Started at: \u00a7a\u00a7l" + before) || said.contains("Started at: \u00a7a\u00a7l" + after), id + ": " + said);
                assertTrue(said.contains("Duration: \u00a7a\u00a7lEternity"), said);
                // Unmuting lets the next zone's mute be accepted.
                run("unmute Alice");
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void sixEntriesMakeTwoPagesNewestFirst() {
        for (int hours = 1; hours <= 6; hours++) {
            // Each round adds one history entry whose duration is its number of hours, from one to
            // six.
            run("tempban Alice " + hours + " h", "unban Alice");
        }
        String first = run("history Alice bans");
        // Leaving out the page gives page 1.
        assertEquals(first, run("history Alice bans 1"));
        assertTrue(first.contains("Alices Bans history: (1/2)"), first);
        int previous = -1;
        // Newest first means page one runs from six hours down to two.
        for (int hours = 6; hours >= 2; hours--) {
            int at = first.indexOf("Duration: \u00a7a\u00a7l" + hours + " Hours 0 Minutes 0 Seconds");
            assertTrue(at > previous, first);
            previous = at;
        }
        // The type is matched regardless of case.
        String second = run("history Alice BANS 2");
        assertTrue(second.contains("(2/2)") && second.contains("1 Hours 0 Minutes 0 Seconds"), second);
        // Page two holds only the oldest entry, the one-hour ban.
        assertEquals(1, count(second, "Started at"), second);
    }

    @Test
    void pageErrorsAndEmptyHistory() {
        run("ban Alice");
        // One entry makes one page, so page 2 is out of range.
        assertTrue(run("history Alice bans 2").contains("Page must be a between 1 and 1"));
        assertTrue(run("history Alice bans two").contains("Page must be a number"));
        assertTrue(run("history Alice mutes").contains("Alice has no mutes"));
        assertTrue(run("history Alice kicks").contains("usage: /history <player> <bans/mutes> [page]"));
    }
}
