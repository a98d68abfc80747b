/*
 * Lists the names of every online player whose connection host address equals that of a named
 * online player, for players and the console. The named player matches their own address, so their
 * name is always in the list. For example, if the target and one other player share an address,
 * two names are sent. Nothing is stored or changed.
 */
package me.cybelor.punish.commands;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class DupeIpCmd implements CommandExecutor {

    private Punish plugin;

    public DupeIpCmd(Punish plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) return true;
        if(args.length != 1) {
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleBad("usage: " + command.getUsage());
            else MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
            return true;
        }
        if(!sender.hasPermission("punish.staff.dupeip")) {
            MessageManager.senderBad(sender, "You don't have permission to do that");
            return true;
        }
        OfflinePlayer Oplayer = Bukkit.getOfflinePlayer(args[0]);
        // The address comes from a live connection, so offline or unknown names are rejected.
        if(!Oplayer.isOnline()) {
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleBad("Couldn't find the player");
            else MessageManager.playerBad((Player) sender, "Couldn't find the player");
            return true;
        }
        Player player = Oplayer.getPlayer();
        String ip = player.getAddress().getAddress().getHostAddress();
        for(Player players : Bukkit.getOnlinePlayers()) {
            String playersIp = players.getAddress().getAddress().getHostAddress();
            // Each name is sent as its own message, one per matching player.
            if(ip.equals(playersIp)) {
                if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(players.getName());
                else MessageManager.playerInfo((Player) sender, players.getName());
            }
        }
        return true;
    }
}
