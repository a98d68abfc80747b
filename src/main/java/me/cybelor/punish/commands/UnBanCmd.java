/*
 * Lifts a ban stored in the banned collection under the target's UUID, after the plugin's
 * updateBans and updateBan calls have run. The removed document's ip field then drives a second
 * pass that deletes every other ban recorded for the same address. A trailing "-s" selects the
 * silent path, which notifies staff through silentInfo only; without it, each unban is also
 * broadcast to the server.
 */
package me.cybelor.punish.commands;

import static me.cybelor.punish.utils.MessageManager.consoleBad;
import static me.cybelor.punish.utils.MessageManager.consoleInfo;
import static me.cybelor.punish.utils.MessageManager.convertToMsg;
import static me.cybelor.punish.utils.MessageManager.playerBad;
import static me.cybelor.punish.utils.MessageManager.playerInfo;
import static me.cybelor.punish.utils.MessageManager.senderBad;
import static me.cybelor.punish.utils.MessageManager.silentInfo;

import java.util.UUID;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class UnBanCmd implements CommandExecutor {
    private Punish plugin;

    public UnBanCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so the server never prints usage itself; one or two arguments are
     * accepted: the player name and an optional silent flag.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are neither a player nor the console are ignored without a message.
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) { return true; }

        if (args.length < 1 || args.length > 2) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("usage: " + command.getUsage());
            } else {
                playerBad((Player) sender, "usage: " + command.getUsage());
            }
            return true;
        }
        // permission
        if (!sender.hasPermission("punish.unban")) {
            senderBad(sender, "You don't have permission to do that");
            return true;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
        // Names that never joined and are not online are refused, so the lookup below uses a known
        // UUID.
        if (!player.hasPlayedBefore() && !player.isOnline()) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("Couldn't find the player");
            } else {
                playerBad((Player) sender, "Couldn't find the player");
            }
            return true;
        }

        // Both plugin calls run before the banned collection is read and before the flag is
        // checked, so they happen even when the command then stops with a usage error.
        plugin.updateBans();
        plugin.updateBan(player);
        if (args.length == 2) {
            if (!args[1].equals("-s")) {
                if (sender instanceof ConsoleCommandSender) {
                    consoleBad("usage: " + command.getUsage());
                } else {
                    playerBad((Player) sender, "usage: " + command.getUsage());
                }
                return true;
            }
            Document ban = new Document("uuid", player.getUniqueId().toString());
            // A UUID with no banned document produces "is not banned", and nothing is changed.
            if (plugin.mongoDB.getBannedCollection().find(ban).first() == null) {
                if (sender instanceof ConsoleCommandSender) {
                    consoleInfo(player.getName() + " is not banned");
                } else {
                    playerInfo((Player) sender, player.getName() + " is not banned");
                }
                return true;
            }

            // The document just found is used as the delete filter; findOneAndDelete returns the
            // removed document, so its ip can be read.
            Document removedBan = plugin.mongoDB.getBannedCollection().findOneAndDelete(plugin.mongoDB.getBannedCollection().find(ban).first());
            String ip = removedBan.getString("ip");

            // silent notice of the unban
            silentInfo(player.getName() + " has been unbanned by " + sender.getName());

            // notify the sender
            if (sender instanceof ConsoleCommandSender) {
                consoleInfo(player.getName() + " has been unbanned");
            } else {
                playerInfo((Player) sender, player.getName() + " has been unbanned");
            }

            // also unban every other ban on the same ip
            if (!ip.equals("-1")) {
                // An ip of "-1" carries no address, so the shared pass is skipped. Otherwise, each
                // round deletes one ban with that ip and reports it, and the loop ends once a
                // lookup by ip finds none. The target's own ban is already gone, so it is not
                // reported twice.
                while (plugin.mongoDB.getBannedCollection().find(new Document("ip", ip)).first() != null) {
                    Document sharedIpBan = plugin.mongoDB.getBannedCollection().findOneAndDelete(new Document("ip", ip));
                    // The stored uuid string is turned back into a UUID to get the player's name
                    // for the messages.
                    OfflinePlayer players = Bukkit.getOfflinePlayer(UUID.fromString(sharedIpBan.getString("uuid")));
                    // silent notice of the unban
                    silentInfo(players.getName() + " has been unbanned by " + sender.getName());
                    // notify the sender
                    if (sender instanceof ConsoleCommandSender) {
                        consoleInfo(players.getName() + " has been unbanned");
                    } else {
                        playerInfo((Player) sender, players.getName() + " has been unbanned");
                    }
                }
            }
            return true;
        }

        Document ban = new Document("uuid", player.getUniqueId().toString());
        if (plugin.mongoDB.getBannedCollection().find(ban).first() == null) {
            if (sender instanceof ConsoleCommandSender) {
                consoleInfo(player.getName() + " is not banned");
            } else {
                playerInfo((Player) sender, player.getName() + " is not banned");
            }
            return true;
        }

        Document removedBan = plugin.mongoDB.getBannedCollection().findOneAndDelete(plugin.mongoDB.getBannedCollection().find(ban).first());
        String ip = removedBan.getString("ip");

        // broadcast the unban
        silentInfo(player.getName() + " has been unbanned by " + sender.getName());
        // The unban broadcast passes 0L as the time, since there is no duration to show.
        Bukkit.broadcastMessage(convertToMsg(MessageManager.playerUnbannedBroadcastMessage, player, 0L));
        // notify the sender
        if (sender instanceof ConsoleCommandSender) {
            consoleInfo(player.getName() + " has been unbanned");
        } else {
            playerInfo((Player) sender, player.getName() + " has been unbanned");
        }

        // also unban every other ban on the same ip
        if (!ip.equals("-1")) {
            // The same shared-IP pass as the silent path, except that each extra unban is also
            // broadcast.
            while (plugin.mongoDB.getBannedCollection().find(new Document("ip", ip)).first() != null) {
                Document sharedIpBan = plugin.mongoDB.getBannedCollection().findOneAndDelete(new Document("ip", ip));
                OfflinePlayer players = Bukkit.getOfflinePlayer(UUID.fromString(sharedIpBan.getString("uuid")));
                // broadcast the unban
                silentInfo(players.getName() + " has been unbanned by " + sender.getName());
                Bukkit.broadcastMessage(convertToMsg(MessageManager.playerUnbannedBroadcastMessage, players, 0L));
                // notify the sender
                if (sender instanceof ConsoleCommandSender) {
                    consoleInfo(players.getName() + " has been unbanned");
                } else {
                    playerInfo((Player) sender, players.getName() + " has been unbanned");
                }
            }
        }
        return true;
    }
}
