package me.cybelor.punish.utils;

/**
 * Time helpers for the start and end stored with every ban and mute.
 */
public class Utils {

    /**
     * Milliseconds since 1970-01-01 00:00 UTC. The count is the same in every time zone, so stored
     * times compare correctly whatever zone the server runs in.
     */
    public static long getUTCTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Gives the stored UTC instant for formatting as local time. It is returned unchanged, because
     * Date and SimpleDateFormat apply the server's own time zone when they format it; shifting it
     * here as well would move the shown time by the zone's offset twice.
     */
    public static long toLocal(long utcMillis) {
        return utcMillis;
    }
}
