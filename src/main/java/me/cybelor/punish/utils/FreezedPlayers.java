/*
 * Keeps frozen players in place with one repeating task that teleports each online player in a
 * UUID-to-Location map back to their stored spot. startFreeze creates the task only if none
 * exists, stopFreeze cancels it, and isRunning reports whether one is held.
 */
package me.cybelor.punish.utils;

import java.util.HashMap;
import java.util.UUID;

import me.cybelor.punish.Punish;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class FreezedPlayers {

    private Punish plugin;
    /**
     * The constructor replaces this map with the caller's own, so the caller's later puts and
     * removes take effect on the next run.
     */
    private HashMap<UUID, Location> freezed = new HashMap<UUID, Location>();
    private BukkitTask task = null;

    public FreezedPlayers(HashMap<UUID, Location> freezed, Punish plugin) {
        this.plugin = plugin;
        this.freezed = freezed;
    }

    public void startFreeze() {
        if(task == null) {
            // The task starts at once and repeats every 4 ticks, about five times a second at the
            // normal 20 ticks per second. Players who are offline are skipped, not removed from
            // the map.
            task = new BukkitRunnable(){
                @Override
                public void run() {
                    for(UUID uuid : freezed.keySet()) {
                        Player player = Bukkit.getPlayer(uuid);
                        if(player == null) {
                            continue;
                        }
                        player.teleport(freezed.get(uuid));
                    }
                }
            }.runTaskTimer(plugin, 0, 4);
        }
    }

    /**
     * Needs a task started by startFreeze. Clearing the field lets a later startFreeze create a
     * fresh task.
     */
    public void stopFreeze() {
        task.cancel();
        task = null;
    }

    public HashMap<UUID, Location> getFreezed() {
        return freezed;
    }

    public void setFreezed(HashMap<UUID, Location> freezed) {
        this.freezed = freezed;
    }

    public boolean isRunning() {
        return task != null;
    }

}
