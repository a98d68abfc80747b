// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
