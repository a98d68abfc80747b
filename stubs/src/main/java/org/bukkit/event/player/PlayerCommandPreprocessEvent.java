// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Fired when a player types a command, before it runs; a cancelled command does not run.
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private final String message;
    private boolean cancel;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole command line, starting with "/". */
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
