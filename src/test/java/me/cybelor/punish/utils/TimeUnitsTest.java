/*
 * Checks that TimeUnits.fromString turns a unit's short name and a count into milliseconds, and
 * gives -1 for a name it does not know.
 */
package me.cybelor.punish.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeUnitsTest {

    @Test
    void everyShortFormGivesThatManyUnitsInMilliseconds() {
        long second = 1000;
        long day = 86_400 * second;
        // This table is indexed by ordinal, so the six constants must stay in this order: second,
        // minute, hour, day, a 30-day month and a 365-day year, each here with a count of 2.
        long[] expected = {2 * second, 120 * second, 7200 * second, 2 * day, 60 * day, 730 * day};
        for (TimeUnits unit : TimeUnits.values()) {
            assertEquals(expected[unit.ordinal()], TimeUnits.fromString(unit.shorts, 2), unit.shorts);
        }
        assertEquals(6, TimeUnits.values().length);
    }

    @Test
    void unknownUnitGivesMinusOne() {
        assertEquals(-1, TimeUnits.fromString("w", 2));
        assertEquals(-1, TimeUnits.fromString("", 2));
    }
}
