// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
