// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task once on another thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
