/*
 * Enforces bans, mutes and lockdown on players and relays watched players' commands, reading ban
 * and mute records from the plugin's MongoDB collections. A login is checked against the uuid
 * record, then the ip record, then the lockdown flag, and the first check that applies refuses it.
 * Chat follows the same uuid-then-ip order, cancelling the message instead of refusing a login.
 * Expired records found along the way are deleted on the spot. All three handlers read shared
 * state from the Punish instance passed in at construction.
 */
package me.cybelor.punish;

import java.util.UUID;

import me.cybelor.punish.utils.MessageManager;
import me.cybelor.punish.utils.Utils;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;

public class Events implements Listener {

    /**
     * Shared plugin instance; the handlers read its mongoDB connection, lockDown flag and cmdSpy
     * map.
     */
    private Punish plugin;

    public Events(Punish plugin) {
        this.plugin = plugin;
    }

    // prevent banned players from joining
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(PlayerLoginEvent e) {
        // Until the async connect in Punish marks the connection ready, every login is refused, so
        // no one gets in before ban records can be checked.
        if (!plugin.mongoDB.isConnected()) {
            e.disallow(Result.KICK_OTHER, "The server is still starting");
            return;
        }

        Player player = e.getPlayer();
        // The connecting address is used for ip bans. A uuid record is checked first, and the ip
        // record is looked up when no active uuid record exists.
        String ip = e.getRealAddress().getHostAddress();

        // The record is queried once to test for it and again to read it. Its end field holds an
        // absolute UTC time in milliseconds, and -1 marks a ban with no expiry, which passes -1 to
        // the message in place of a remaining time.
        if (plugin.mongoDB.getBannedCollection().find(new Document("uuid", player.getUniqueId().toString())).first() != null) {
            Document banned = plugin.mongoDB.getBannedCollection().find(new Document("uuid", player.getUniqueId().toString())).first();
            long end = banned.getLong("end");
            if (end == -1) {
                e.disallow(Result.KICK_OTHER, MessageManager.convertToMsg(MessageManager.playerBannedMessage, player, end));
                return;
            }
            long now = Utils.getUTCTimeMillis();
            // Example: end 1,000,000 and now 400,000 give diff 600,000, so the login is refused
            // and 600,000 ms goes to the message; with now 1,200,000 diff is -200,000 and the
            // record is deleted below.
            long diff = end - now;
            if (diff > 0) {
                e.disallow(Result.KICK_OTHER, MessageManager.convertToMsg(MessageManager.playerBannedMessage, player, diff));
                return;
            }
            // An expired record is deleted and the login goes on to the ip and lockdown checks.
            plugin.mongoDB.getBannedCollection().deleteOne(new Document("uuid", player.getUniqueId().toString()));
        }
        // The ip record follows the same rules as the uuid record, matching the address taken from
        // the login event.
        if (plugin.mongoDB.getBannedCollection().find(new Document("ip", ip)).first() != null) {
            Document banned = plugin.mongoDB.getBannedCollection().find(new Document("ip", ip)).first();
            long end = banned.getLong("end");
            if (end == -1) {
                e.disallow(Result.KICK_OTHER, MessageManager.convertToMsg(MessageManager.playerBannedMessage, player, end));
                return;
            }
            long now = Utils.getUTCTimeMillis();
            long diff = end - now;
            if (diff > 0) {
                e.disallow(Result.KICK_OTHER, MessageManager.convertToMsg(MessageManager.playerBannedMessage, player, diff));
                return;
            }
            plugin.mongoDB.getBannedCollection().deleteOne(new Document("ip", ip));
        }
        // Lockdown is reached only when no active ban refused the login; players holding
        // punish.lockdown still get in.
        if (plugin.lockDown && !player.hasPermission("punish.lockdown")) {
            e.disallow(Result.KICK_OTHER, "The server is in lockdown");
            return;
        }
    }

    // prevent muted players from chatting
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        // Without a connection chat passes unchecked rather than being blocked.
        if (!plugin.mongoDB.isConnected()) {
            return;
        }
        Player player = e.getPlayer();
        // The ip comes from the live connection here, whereas the login handler uses the address
        // reported by the login event.
        String ip = player.getAddress().getAddress().getHostAddress();

        // if the player is already muted
        if (plugin.mongoDB.getMutedCollection().find(new Document("uuid", player.getUniqueId().toString())).first() != null) {
            Document muted = plugin.mongoDB.getMutedCollection().find(new Document("uuid", player.getUniqueId().toString())).first();
            long end = muted.getLong("end");
            if (end == -1) {
                // Cancelling stops the message from reaching anyone; only the muted player gets
                // the notice, with -1 in place of a remaining time.
                e.setCancelled(true);
                player.sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, player, end));
                return;
            }
            long now = Utils.getUTCTimeMillis();
            long diff = end - now;
            // An expired mute is deleted and the message goes on to the ip mute check.
            if (diff <= 0) {
                plugin.mongoDB.getMutedCollection().deleteOne(new Document("uuid", player.getUniqueId().toString()));
            } else {
                e.setCancelled(true);
                player.sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, player, diff));
                return;
            }
        }
        // ip mute
        if (plugin.mongoDB.getMutedCollection().find(new Document("ip", ip)).first() != null) {
            Document muted = plugin.mongoDB.getMutedCollection().find(new Document("ip", ip)).first();
            long end = muted.getLong("end");
            if (end == -1) {
                e.setCancelled(true);
                player.sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, player, end));
                return;
            }
            long now = Utils.getUTCTimeMillis();
            long diff = end - now;
            // Same expiry rule as the uuid mute: a record whose end is now or past is deleted and
            // the message goes through.
            if (diff <= 0) {
                plugin.mongoDB.getMutedCollection().deleteOne(new Document("ip", ip));
            } else {
                e.setCancelled(true);
                player.sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, player, diff));
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // cmdSpy maps each watcher's UUID to the UUIDs they watch; watchers who are offline are
        // skipped here, not removed from the map.
        for (UUID uuid : plugin.cmdSpy.keySet()) {
            OfflinePlayer Oplayer = Bukkit.getOfflinePlayer(uuid);
            if (!Oplayer.isOnline()) {
                continue;
            }
            Player player = Oplayer.getPlayer();
            // The watcher is told only when the sender is in their list; the message includes the
            // full command as typed.
            if (plugin.cmdSpy.get(uuid).contains(event.getPlayer().getUniqueId())) {
               MessageManager.playerInfo(player, event.getPlayer().getName() + " Has executed the command " + event.getMessage());
            }
        }
    }

}
