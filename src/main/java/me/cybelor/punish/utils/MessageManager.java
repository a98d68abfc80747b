/*
 * Formats and sends the plugin's chat text. Static prefix and template strings are shared by every
 * sender. Helpers send prefix + colour + text to the console, one player, any command sender or
 * all players. Good is green, Bad is red, Info is gold. The silent helpers reach only holders of
 * punish.staff.snotify, using silentPrefix. convertToMsg fills template placeholders and turns '&'
 * colour codes into chat colours, using getTimeToString for durations.
 */
package me.cybelor.punish.utils;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageManager {

    /**
     * These must be assigned before any helper runs; Java string concatenation prints a null
     * prefix as the text "null".
     */
    public static String prefix;
    public static String broadcastPrefix;
    public static String staffChatPrefix;
    public static String silentPrefix;

    /**
     * Templates for convertToMsg. They may hold {n}, {p}, {t}, {prefix}, {bprefix} and '&' colour
     * codes.
     */
    public static String playerBannedMessage;
    public static String playerBannedBroadcastMessage;
    public static String playerMutedMessage;
    public static String playerMutedBroadcastMessage;
    public static String playerUnbannedBroadcastMessage;
    public static String playerUnmutedMessage;
    public static String playerUnmutedBroadcastMessage;
    public static String playerKickMessage;
    public static String playerKickBroadcastMessage;

    /**
     * The colour follows the prefix, so it applies to the message text and not to the prefix
     * itself.
     */
    public static void consoleGood(String message) {
        Bukkit.getConsoleSender().sendMessage(prefix + ChatColor.GREEN + message);
    }

    public static void consoleBad(String message) {
        Bukkit.getConsoleSender().sendMessage(prefix + ChatColor.RED + message);
    }

    public static void consoleInfo(String message) {
        Bukkit.getConsoleSender().sendMessage(prefix + ChatColor.GOLD + message);
    }

    public static void playerGood(Player player, String message) {
        player.sendMessage(prefix + ChatColor.GREEN + message);
    }

    public static void playerBad(Player player, String message) {
        player.sendMessage(prefix + ChatColor.RED + message);
    }

    public static void playerInfo(Player player, String message) {
        player.sendMessage(prefix + ChatColor.GOLD + message);
    }

    public static void broadcastGood(String message) {
        Bukkit.broadcastMessage(prefix + ChatColor.GREEN + message);
    }

    public static void broadcastBad(String message) {
        Bukkit.broadcastMessage(prefix + ChatColor.RED + message);
    }

    public static void broadcastInfo(String message) {
        Bukkit.broadcastMessage(prefix + ChatColor.GOLD + message);
    }

    public static void senderGood(CommandSender sender, String message) {
        sender.sendMessage(prefix + ChatColor.GREEN + message);
    }

    public static void senderInfo(CommandSender sender, String message) {
        sender.sendMessage(prefix + ChatColor.GOLD + message);
    }

    public static void senderBad(CommandSender sender, String message) {
        sender.sendMessage(prefix + ChatColor.RED + message);
    }

    /**
     * Bukkit.broadcast delivers only to senders holding the given permission, which keeps these
     * notices among staff.
     */
    public static void silentGood(String message) {
        Bukkit.broadcast(silentPrefix + ChatColor.GREEN + message, "punish.staff.snotify");
    }

    public static void silentInfo(String message) {
        Bukkit.broadcast(silentPrefix + ChatColor.GOLD + message, "punish.staff.snotify");
    }

    public static void silentBad(String message) {
        Bukkit.broadcast(silentPrefix + ChatColor.RED + message, "punish.staff.snotify");
    }

    /**
     * Replaces {n} with a line break, {p} with the player's name, {t} with a duration, and
     * {prefix} and {bprefix} with the prefixes. Colour codes are translated last, so codes inside
     * the prefixes and names become colours too. For example, "&a{p} unmuted" with player Steve
     * becomes green "Steve unmuted".
     */
    public static String convertToMsg(String s, OfflinePlayer p, long time) {
        String ret = s;
        ret = ret.replace("{n}", "\n");
        ret = ret.replace("{p}", p.getName());
        // Only exactly -1 means "Eternity"; every other value goes through getTimeToString.
        if(time == -1L) {
            ret = ret.replace("{t}", "Eternity");
        } else {
            ret = ret.replace("{t}", getTimeToString(time));
        }
        ret = ret.replace("{prefix}", prefix);
        ret = ret.replace("{bprefix}", broadcastPrefix);
        ret = ChatColor.translateAlternateColorCodes('&', ret);
        return ret;
    }

    /**
     * Uses 365-day years and 30-day months. Each non-zero count of years, months and days is shown;
     * hours, minutes and seconds always are, and leftover milliseconds are dropped. For example,
     * 90,061,000 ms gives "1 Days 1 Hours 1 Minutes 1 Seconds". 400 days gives "1 Years 1 Months 5
     * Days 0 Hours 0 Minutes 0 Seconds". 0 gives "0 Hours 0 Minutes 0 Seconds".
     */
    public static String getTimeToString(long millis) {
        // Each step subtracts the whole units it counted, so the next, smaller unit sees only the
        // rest. For example, 3,661,000 ms leaves 0 for years, months and days and gives 1 hour, 1
        // minute and 1 second.
        long years = TimeUnit.MILLISECONDS.toDays(millis) / 365L;
        millis -= TimeUnit.DAYS.toMillis(years * 365L);
        long months = TimeUnit.MILLISECONDS.toDays(millis) / 30L;
        millis -= TimeUnit.DAYS.toMillis(months * 30L);
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        StringBuilder sb = new StringBuilder();
        if(years != 0L) {sb.append(years); sb.append(" Years ");}
        if(months != 0L) {sb.append(months); sb.append(" Months ");}
        if(days != 0L) {sb.append(days); sb.append(" Days ");}
        sb.append(hours); sb.append(" Hours ");
        sb.append(minutes); sb.append(" Minutes ");
        sb.append(seconds); sb.append(" Seconds");
        return sb.toString();
    }

}
