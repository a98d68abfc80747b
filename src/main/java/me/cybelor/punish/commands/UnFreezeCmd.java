/*
 * Ends a freeze. Frozen players are held in groups in plugin.freezed, each FreezedPlayers holding
 * a map keyed by UUID. The command finds the first group that contains the named player, stops it,
 * reports every UUID in that group as unfrozen and removes the group, so everyone frozen together
 * is released at once.
 */
package me.cybelor.punish.commands;

import static me.cybelor.punish.utils.MessageManager.consoleBad;
import static me.cybelor.punish.utils.MessageManager.consoleInfo;
import static me.cybelor.punish.utils.MessageManager.playerBad;
import static me.cybelor.punish.utils.MessageManager.playerInfo;
import static me.cybelor.punish.utils.MessageManager.senderBad;
import static me.cybelor.punish.utils.MessageManager.silentInfo;

import java.util.UUID;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.FreezedPlayers;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class UnFreezeCmd implements CommandExecutor {
    private Punish plugin;

    public UnFreezeCmd(Punish plugin) {
        this.plugin = plugin;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are neither a player nor the console are ignored without a message.
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) { return true; }
        // Exactly one argument, the player name, is accepted.
        if (args.length != 1) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("usage: " + command.getUsage());
            } else {
                playerBad((Player) sender, "usage: " + command.getUsage());
            }
            return true;
        }
        // permissions
        if (!sender.hasPermission("punish.unfreeze")) {
            senderBad(sender, "You don't have permission to do that");
            return true;
        }
        OfflinePlayer Oplayer = Bukkit.getOfflinePlayer(args[0]);
        // Names that never joined and are not online are refused before the groups are searched.
        if (!Oplayer.isOnline() && !Oplayer.hasPlayedBefore()) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("Couldn't find the player");
            } else {
                playerBad((Player) sender, "Couldn't find the player");
            }
            return true;
        }

        for (FreezedPlayers freezed : plugin.freezed) {
            if (freezed.getFreezed().containsKey(Oplayer.getUniqueId())) {
                freezed.stopFreeze();
                // Every UUID in the group's map is reported, not only the player named in the
                // command.
                for (UUID freezedUUID : freezed.getFreezed().keySet()) {
                    OfflinePlayer freezedP = Bukkit.getOfflinePlayer(freezedUUID);
                    silentInfo(freezedP.getName() + " has been unfreezed by " + sender.getName());
                    if (sender instanceof ConsoleCommandSender) {
                        consoleInfo("Unfreezed " + freezedP.getName());
                    } else {
                        playerInfo((Player) sender, "Unfreezed " + freezedP.getName());
                    }
                }
                // Returning straight after the removal ends the for-each loop, so iteration never
                // resumes over the changed collection.
                plugin.freezed.remove(freezed);
                return true;
            }
        }

        // Reached only when no group contains the player's UUID.
        if (sender instanceof ConsoleCommandSender) {
            consoleBad(Oplayer.getName() + " isn't freezed");
        } else {
            playerBad((Player) sender, Oplayer.getName() + " isn't freezed");
        }
        return true;
    }
}
