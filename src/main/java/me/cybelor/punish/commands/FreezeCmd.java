/*
 * Freezes a named online player together with every other online player on the same host address
 * who is not frozen yet. The chosen players' UUIDs and current locations go into one map. The map
 * is wrapped in a new FreezedPlayers that is started and added to the shared list plugin.freezed.
 * isFreezed scans that list, so the command refuses a target already in any group and leaves out
 * already frozen players who share the address.
 */
package me.cybelor.punish.commands;

import java.util.HashMap;
import java.util.UUID;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.FreezedPlayers;
import me.cybelor.punish.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class FreezeCmd implements CommandExecutor {

    private Punish plugin;

    public FreezeCmd(Punish plugin) {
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
        if(!sender.hasPermission("punish.freeze")) {
            MessageManager.senderBad(sender, "You don't have permission to do that");
            return true;
        }
        OfflinePlayer Oplayer = Bukkit.getOfflinePlayer(args[0]);
        if(!Oplayer.isOnline()) {
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleBad("Couldn't find the player");
            else MessageManager.playerBad((Player) sender, "Couldn't find the player");
            return true;
        }
        Player player = Oplayer.getPlayer();
        // If the named target is already in a group, the command stops before looking at anyone
        // else on the address.
        if(isFreezed(player)) {
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(player.getName() + " is already freezed");
            else MessageManager.playerInfo((Player) sender, player.getName() + " is already freezed");
            return true;
        }
        String address = player.getAddress().getAddress().getHostAddress();
        // Locations are taken at the moment of the command and handed to FreezedPlayers with the
        // UUIDs.
        HashMap<UUID, Location> toFreeze = new HashMap<>();
        for(Player players : Bukkit.getOnlinePlayers()) {
            // The target always matches its own address and is not frozen after the check above,
            // so the map is never empty. Example: the target and two others share an address, one
            // of them already frozen; the map holds the target and the other one.
            if(players.getAddress().getAddress().getHostAddress().equals(address) && !isFreezed(players)) {
                toFreeze.put(players.getUniqueId(), players.getLocation());
                MessageManager.silentInfo(players.getName() + " has been freezed by " + sender.getName());
                if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo("Freezing " + players.getName());
                else MessageManager.playerInfo((Player) sender, "Freezing " + players.getName());
            }
        }
        // Each command run makes one new group, even when a group for the same address already
        // exists.
        FreezedPlayers freeze = new FreezedPlayers(toFreeze, plugin);
        freeze.startFreeze();
        // Adding the group to plugin.freezed is what makes later isFreezed checks see these
        // players.
        plugin.freezed.add(freeze);
        return true;
    }

    /**
     * Linear scan over every group, checking the UUID against each group's map keys; true as soon
     * as any group holds it.
     */
    private boolean isFreezed(Player player) {
        for(FreezedPlayers freezed : plugin.freezed) {
            if(freezed.getFreezed().containsKey(player.getUniqueId())) return true;
        }
        return false;
    }
}
