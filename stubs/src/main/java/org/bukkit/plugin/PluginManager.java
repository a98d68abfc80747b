// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
