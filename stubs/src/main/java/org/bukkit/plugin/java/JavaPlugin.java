// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Base of a plugin's main class. The server creates it with the no-argument constructor and
 * hands it its server, name and data folder before onEnable.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;

    public JavaPlugin() {
    }

    // Called by the server stand-in, through reflection, as a real server does when it loads a jar.
    private void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** plugins/&lt;name&gt; in the server folder. */
    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** A command from this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
