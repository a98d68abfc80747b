/*
 * Checks MessageManager's static helpers: how a millisecond span is written out in units, and how
 * a message template gets its placeholders filled and its colour codes turned into section signs.
 */
package me.cybelor.punish.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GameServer;

class MessageManagerTest {

    @Test
    void timeToStringShowsEveryNonZeroYearMonthAndDayCount() {
        // The expected strings imply 365-day years and 30-day months: 400 days is 1 year plus 35
        // days, which is 1 month and 5 days. Years, months or days that come to zero are left out,
        // while hours, minutes and seconds always show.
        assertEquals("1 Years 1 Months 5 Days 0 Hours 0 Minutes 0 Seconds", MessageManager.getTimeToString(TimeUnit.DAYS.toMillis(400)));
        assertEquals("2 Years 3 Hours 0 Minutes 0 Seconds", MessageManager.getTimeToString(TimeUnit.DAYS.toMillis(730) + TimeUnit.HOURS.toMillis(3)));
        // The extra 1999 ms is expected as 1 second, so leftover milliseconds are cut off, not
        // rounded.
        assertEquals("1 Months 1 Days 0 Hours 0 Minutes 1 Seconds", MessageManager.getTimeToString(TimeUnit.DAYS.toMillis(31) + 1999));
        assertEquals("1 Days 1 Hours 1 Minutes 1 Seconds", MessageManager.getTimeToString(90_061_000));
        assertEquals("0 Hours 0 Minutes 0 Seconds", MessageManager.getTimeToString(0));
    }

    @Test
    void convertToMsgFillsThePlaceholdersThenTheColourCodes(@TempDir File folder) throws Exception {
        // These prefixes are static, so the values set here stay in place for any later test in
        // the same run.
        MessageManager.prefix = "&9[P] ";
        MessageManager.broadcastPrefix = "[B] ";
        GameServer server = new GameServer(folder, line -> { });
        // A time of -1 is expected to read Eternity. The &9 that {prefix} brings in still becomes
        // a section sign, so placeholders must be filled before colour codes are translated.
        assertEquals("\u00a79[P] Alice\nEternity \u00a7a[B] ", MessageManager.convertToMsg("{prefix}{p}{n}{t} &a{bprefix}", server.getOfflinePlayer("Alice"), -1));
        assertEquals("Alice for 0 Hours 1 Minutes 0 Seconds", MessageManager.convertToMsg("{p} for {t}", server.getOfflinePlayer("Alice"), 60_000));
    }
}
