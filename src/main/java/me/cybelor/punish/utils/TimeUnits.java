package me.cybelor.punish.utils;

import java.util.concurrent.TimeUnit;

/**
 * Units that tempban and tempmute accept, by the short form that tab completion offers. A month is
 * 30 days and a year 365 days, as MessageManager.getTimeToString counts them.
 */
public enum TimeUnits {

    SECONDS("s", TimeUnit.SECONDS.toMillis(1)),
    MINUTES("m", TimeUnit.MINUTES.toMillis(1)),
    HOURS("h", TimeUnit.HOURS.toMillis(1)),
    DAYS("d", TimeUnit.DAYS.toMillis(1)),
    MONTHS("mo", TimeUnit.DAYS.toMillis(30)),
    YEARS("y", TimeUnit.DAYS.toMillis(365));

    public final String shorts;
    private final long millis;

    TimeUnits(String shorts, long millis) {
        this.shorts = shorts;
        this.millis = millis;
    }

    /**
     * Returns amount units in milliseconds, or -1 for a unit that is not one of the short forms.
     */
    public static long fromString(String unit, int amount) {
        for (TimeUnits timeUnit : values()) {
            if (timeUnit.shorts.equals(unit)) {
                return timeUnit.millis * amount;
            }
        }
        return -1;
    }
}
