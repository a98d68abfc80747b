// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    @Override
    String getName();

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    String getDisplayName();

    Location getLocation();

    boolean teleport(Location location);
}
