/*
 * Relays a staff chat line: the arguments are joined with spaces and broadcast, with the staff
 * chat prefix, only to holders of punish.staff.chat. Players and the console may send. Any other
 * sender is ignored, and an empty argument list gets the usage message.
 */
package me.cybelor.punish.commands;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class staffChatCmd implements CommandExecutor {

    private Punish plugin;

    public staffChatCmd(Punish plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(!((sender instanceof Player) || (sender instanceof ConsoleCommandSender))) {
            return true;
        }
        if(args.length < 1) {
            if(sender instanceof ConsoleCommandSender) {
                MessageManager.consoleBad("usage: " + command.getUsage());
            } else {
                MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
            }
            return true;
        }
        if(!sender.hasPermission("punish.staff.chat")) {
            MessageManager.senderBad(sender, "You don't have permission to do that");
            return true;
        }
        // Arguments ["need", "help"] become "need help". A sender needs the same permission to
        // send that listeners need to receive the line.
        String message = String.join(" ", args);
        Bukkit.broadcast(MessageManager.staffChatPrefix + message, "punish.staff.chat");
        return true;
    }

}
