// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.command;

public interface CommandExecutor {

    /** Returns false to have the usage line sent to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
