/*
 * Toggles whether the issuing player spies on a named online player. The state is kept in the
 * shared map plugin.cmdSpy, from the spy's UUID to a list of target UUIDs. Running the command
 * again for the same target removes that target. When a spy's list becomes empty their key is
 * removed, so a key is present only while it maps to at least one target.
 */
package me.cybelor.punish.commands;

import java.util.ArrayList;
import java.util.UUID;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandSpyCmd implements CommandExecutor {

    private Punish plugin;

    public CommandSpyCmd(Punish plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console is ignored because the spy's UUID is the map key.
        if(!(sender instanceof Player)) return true;
        Player sendr = ((Player)sender);

        if(args.length != 1) {
            MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
            return true;
        }
        if(!sender.hasPermission("punish.staff.cspy")) {
            MessageManager.senderBad(sender, "You don't have permission to do that");
            return true;
        }

        OfflinePlayer Oplayer = Bukkit.getOfflinePlayer(args[0]);
        // Only online targets can be added, since the target's Player object is needed below.
        if(!Oplayer.isOnline()) {
            MessageManager.playerBad((Player) sender, "Couldn't find the player");
            return true;
        }

        Player target = Oplayer.getPlayer();

        // Compared by Player equality, so a player naming themselves is rejected before any map
        // change.
        if(sendr.equals(target)) {
            MessageManager.playerBad(sendr, "You can't spy on yourself");
            return true;
        }

        if(plugin.cmdSpy.containsKey(sendr.getUniqueId())) {
            // The contains check stops the same target being added twice, so a second run for a
            // target always removes it.
            if(plugin.cmdSpy.get(sendr.getUniqueId()).contains(target.getUniqueId())) {
                plugin.cmdSpy.get(sendr.getUniqueId()).remove(target.getUniqueId());
                // Dropping the empty list keeps the rule that a present key means at least one
                // target.
                if(plugin.cmdSpy.get(sendr.getUniqueId()).size() == 0) plugin.cmdSpy.remove(sendr.getUniqueId());
                MessageManager.playerInfo(sendr, "You are no longer spying on " + target.getName());
                return true;
            }
            plugin.cmdSpy.get(sendr.getUniqueId()).add(target.getUniqueId());
            MessageManager.playerInfo(sendr, "You are now spying on " + target.getName());
            return true;
        }
        // First target for this spy: a new one-element list is stored under their UUID.
        ArrayList<UUID> spying = new ArrayList<>();
        spying.add(target.getUniqueId());
        plugin.cmdSpy.put(sendr.getUniqueId(), spying);
        MessageManager.playerInfo(sendr, "You are now spying on " + target.getName());
        return true;
    }
}
