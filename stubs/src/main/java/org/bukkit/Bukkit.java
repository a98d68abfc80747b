// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static access to the one running server.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Bukkit throws UnsupportedOperationException once a server has been set, but this stub
     * replaces the server on every call, so each new GameServer takes over.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static int broadcast(String message, String permission) {
        return server.broadcast(message, permission);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
