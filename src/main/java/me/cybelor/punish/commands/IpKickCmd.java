/*
 * Kicks every online player whose connection comes from the same IP address as a named online
 * player. The target is found by name and its host address is read from its socket address. All
 * online players are then compared with that address, and each match is kicked with the kick
 * message built by MessageManager and reported to staff through silentInfo. With the "-s" flag,
 * the kick notice goes only to the sender instead of being broadcast to everyone.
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

public class IpKickCmd implements CommandExecutor {

    private Punish plugin;

    public IpKickCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * args[0] is the target's name, and an optional args[1] must be exactly "-s" (case-sensitive).
     * Senders other than a player or the console get no reply.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {

            if (args.length >= 1 && args.length <= 2) {
                if (sender.hasPermission("punish.ipkick")) {
                    OfflinePlayer Oplayer = Bukkit.getOfflinePlayer(args[0]);
                    // An address can only be read from a live connection, so offline or unknown
                    // names stop here.
                    if(!Oplayer.isOnline()){
                        if(sender instanceof ConsoleCommandSender){
                            MessageManager.consoleBad("Couldn't find the player");
                            return true;
                        }
                        MessageManager.playerBad((Player) sender, "Couldn't find the player");
                        return true;
                    }

                    // The cast depends on the object returned for an online name being a Player.
                    Player player = (Player) Oplayer;
                    String address = player.getAddress().getAddress().getHostAddress();
                    if (args.length == 2) {
                        // "-s": silent kick, only the sender sees the kick message
                        if (args[1].equals("-s")) {
                            // The matches include the target itself, and the sender too if the
                            // sender is a player at the same address.
                            for(Player p : Bukkit.getOnlinePlayers()){
                                String pAddress = p.getAddress().getAddress().getHostAddress();
                                if(address.equals(pAddress)){
                                    p.kickPlayer(MessageManager.convertToMsg(MessageManager.playerKickMessage, p, -1));
                                    MessageManager.silentInfo(p.getName() + " has been kicked by " + sender.getName());
                                    sender.sendMessage(MessageManager.convertToMsg(MessageManager.playerKickBroadcastMessage, p, -1));
                                }
                            }
                            return true;
                        } else {
                            if(sender instanceof ConsoleCommandSender) {
                                MessageManager.consoleBad("usage: " + command.getUsage());
                                return true;
                            }
                            MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                            return true;
                        }
                    } else {
                        // Without the flag, each kick is announced to the whole server; the method
                        // then ends through the final return true.
                        for(Player p : Bukkit.getOnlinePlayers()){
                            String pAddress = p.getAddress().getAddress().getHostAddress();
                            if(address.equals(pAddress)){
                                p.kickPlayer(MessageManager.convertToMsg(MessageManager.playerKickMessage, p, -1));
                                MessageManager.silentInfo(p.getName() + " has been kicked by " + sender.getName());
                                Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerKickBroadcastMessage, p, -1));
                            }
                        }
                    }
                } else {
                    // After this reply the method reaches the final return true.
                    MessageManager.senderBad(sender, "You don't have permission to do that");
                }
            } else {
                if(sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("usage: " + command.getUsage());
                    return true;
                }
                MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                return true;
            }
        }
        return true;
    }
}
