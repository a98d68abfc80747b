/*
 * Toggles a server-wide lockdown flag held on the plugin and saves it under the "lockDown" config
 * key. When lockdown turns on, every online player lacking the punish.lockdown permission is
 * kicked. The sender gets a confirmation, and staff get a note through silentInfo naming who
 * changed the state.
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

public class LockDownCmd implements CommandExecutor {

    /**
     * Holds the lockDown flag and the config object that this command reads and writes.
     */
    private Punish plugin;

    public LockDownCmd(Punish plugin) {
        this.plugin = plugin;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {

            // The command takes no arguments; giving any argument is a usage error.
            if (args.length == 0) {
                if (sender.hasPermission("punish.lockdown")){
                    // Flips the current state, so running the command twice returns to where it
                    // started; the new value is written and saved before anyone is kicked.
                    plugin.lockDown = !plugin.lockDown;
                    plugin.config.set("lockDown", plugin.lockDown);
                    plugin.config.defaultSaveConfig();
                    if(plugin.lockDown){
                        for(Player player : Bukkit.getOnlinePlayers()){
                            // Anyone holding the permission stays connected, including the sender,
                            // who needed it to run the command. Leaving lockdown kicks no one.
                            if(!player.hasPermission("punish.lockdown")){
                                player.kickPlayer("The server is in lockdown");
                            }
                        }
                    }

                    // The reply is chosen from the state just set, not from the state before the
                    // toggle.
                    if(plugin.lockDown){
                        if(sender instanceof ConsoleCommandSender) {
                            MessageManager.consoleInfo("The server has entered lockdown mode");
                        } else {
                            MessageManager.playerInfo((Player) sender, "The server has entered lockdown mode");
                        }
                        MessageManager.silentInfo("The server has entered lockdown mode by " + sender.getName());
                        return true;
                    } else {
                        if(sender instanceof ConsoleCommandSender) {
                            MessageManager.consoleInfo("The server has exited lockdown mode");
                        } else {
                            MessageManager.playerInfo((Player) sender, "The server has exited lockdown mode");
                        }
                        MessageManager.silentInfo("The server has exited lockdown mode by " + sender.getName());
                        return true;
                    }

                } else {
                    MessageManager.senderBad(sender, "You don't have permission to do that");
                    return true;
                }
            } else {
                // Console and player senders get the usage text through separate MessageManager
                // calls.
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
