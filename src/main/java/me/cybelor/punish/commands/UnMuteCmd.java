/*
 * Removes a player's mute from the MongoDB muted collection, then sweeps away every other mute
 * that shares the removed record's "ip" address. The command checks the sender type, argument
 * count, permission and player lookup, then refreshes mute state through the plugin. A second
 * argument of "-s" picks a silent path. That path deletes and notifies like the normal one, but
 * sends no public broadcast. Both paths tell staff holding punish.staff.snotify, reply to the
 * sender, and message each unmuted player who is online.
 */
package me.cybelor.punish.commands;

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

public class UnMuteCmd implements CommandExecutor {
    private Punish plugin;

    public UnMuteCmd(Punish plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders other than a player or the console get no reply; returning true stops Bukkit
        // from printing its own usage text.
        if(!((sender instanceof Player) || (sender instanceof ConsoleCommandSender))) {
            return true;
        }
        // Accepts the player name plus one optional flag. Usage is checked before permission, so a
        // sender without permission who gives bad arguments sees the usage line instead of the
        // denial.
        if(args.length < 1 || args.length > 2) {
            if(sender instanceof ConsoleCommandSender) {
                MessageManager.consoleBad("usage: " + command.getUsage());
            } else {
                MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
            }
            return true;
        }
        if(!sender.hasPermission("punish.unmute")) {
            MessageManager.senderBad(sender, "You don't have permission to do that");
            return true;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
        // A name passes if the server has seen that player before or they are online now, so a
        // name that never joined is rejected here.
        if(!player.hasPlayedBefore() && !player.isOnline()) {
            if(sender instanceof ConsoleCommandSender) {
                MessageManager.consoleBad("Couldn't find the player");
            } else {
                MessageManager.playerBad((Player) sender, "Couldn't find the player");
            }
            return true;
        }
        // Both refresh calls run before the second argument is validated, so they also run when
        // the flag check below then ends with a usage message.
        plugin.updateMutes();
        plugin.updateMute(player);
        // Only "-s" is accepted as the second argument. It leaves out the broadcast to all
        // players; the staff notice, the sender reply and the player message still go out.
        if(args.length == 2) {
            if(!args[1].equals("-s")) {
                if(sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("usage: " + command.getUsage());
                } else {
                    MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                }
                return true;
            }
            Document mute = new Document("uuid", player.getUniqueId().toString());
            // The lookup matches on the UUID's string form, so a stored "uuid" must be written the
            // same way to be found.
            if(plugin.mongoDB.getMutedCollection().find(mute).first() == null) {
                if(sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleInfo(player.getName() + " is not muted");
                } else {
                    MessageManager.playerInfo((Player) sender, player.getName() + " is not muted");
                }
                return true;
            }
            // The delete filter is the whole matched document, so exactly that record is removed,
            // and its "ip" field is read from the returned copy.
            Document removedMute = plugin.mongoDB.getMutedCollection().findOneAndDelete(plugin.mongoDB.getMutedCollection().find(mute).first());
            String address = removedMute.getString("ip");
            MessageManager.silentInfo(player.getName() + " has been unmuted by " + sender.getName());
            if(sender instanceof ConsoleCommandSender) {
                MessageManager.consoleInfo(player.getName() + " has been unmuted");
            } else {
                MessageManager.playerInfo((Player) sender, player.getName() + " has been unmuted");
            }
            if(player.isOnline()) {
                // A time of 0 turns any {t} in the template into "0 Hours 0 Minutes 0 Seconds".
                player.getPlayer().sendMessage(MessageManager.convertToMsg(MessageManager.playerUnmutedMessage, player, 0L));
            }
            // An "ip" of "-1" skips the sweep. Otherwise the loop queries again on each pass and
            // deletes one record with that address, stopping when none remain. With two other
            // accounts on the address it runs twice and reports each one. Every stored "uuid" must
            // parse as a UUID.
            if(!address.equals("-1")) {
                while (plugin.mongoDB.getMutedCollection().find(new Document("ip", address)).first() != null) {
                    Document sharedIpMute = plugin.mongoDB.getMutedCollection().findOneAndDelete(new Document("ip", address));
                    OfflinePlayer players = Bukkit.getOfflinePlayer(UUID.fromString(sharedIpMute.getString("uuid")));
                    MessageManager.silentInfo(players.getName() + " has been unmuted by " + sender.getName());
                    if(sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleInfo(players.getName() + " has been unmuted");
                    } else {
                        MessageManager.playerInfo((Player) sender, players.getName() + " has been unmuted");
                    }
                    if(players.isOnline()) {
                        players.getPlayer().sendMessage(MessageManager.convertToMsg(MessageManager.playerUnmutedMessage, players, 0L));
                    }
                }
            }
            return true;
        }
        // The path without "-s" repeats the steps above and adds a broadcast to every player for
        // each mute it removes.
        Document mute = new Document("uuid", player.getUniqueId().toString());
        if(plugin.mongoDB.getMutedCollection().find(mute).first() == null) {
            if(sender instanceof ConsoleCommandSender) {
                MessageManager.consoleInfo(player.getName() + " is not muted");
            } else {
                MessageManager.playerInfo((Player) sender, player.getName() + " is not muted");
            }
            return true;
        }
        Document removedMute = plugin.mongoDB.getMutedCollection().findOneAndDelete(plugin.mongoDB.getMutedCollection().find(mute).first());
        String address = removedMute.getString("ip");
        MessageManager.silentInfo(player.getName() + " has been unmuted by " + sender.getName());
        // This broadcast is the only step that differs from the silent path.
        Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerUnmutedBroadcastMessage, player, 0L));
        if(sender instanceof ConsoleCommandSender) {
            MessageManager.consoleInfo(player.getName() + " has been unmuted");
        } else {
            MessageManager.playerInfo((Player) sender, player.getName() + " has been unmuted");
        }
        if(player.isOnline()) {
            player.getPlayer().sendMessage(MessageManager.convertToMsg(MessageManager.playerUnmutedMessage, player, 0L));
        }
        if(!address.equals("-1")) {
            // Each account found through the shared address also gets its own public broadcast
            // before the sender and player messages.
            while (plugin.mongoDB.getMutedCollection().find(new Document("ip", address)).first() != null) {
                Document sharedIpMute = plugin.mongoDB.getMutedCollection().findOneAndDelete(new Document("ip", address));
                OfflinePlayer players = Bukkit.getOfflinePlayer(UUID.fromString(sharedIpMute.getString("uuid")));
                MessageManager.silentInfo(players.getName() + " has been unmuted by " + sender.getName());
                Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerUnmutedBroadcastMessage, players, 0L));
                if(sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleInfo(players.getName() + " has been unmuted");
                } else {
                    MessageManager.playerInfo((Player) sender, players.getName() + " has been unmuted");
                }
                if(players.isOnline()) {
                    players.getPlayer().sendMessage(MessageManager.convertToMsg(MessageManager.playerUnmutedMessage, players, 0L));
                }
            }
        }
        return true;
    }
}
