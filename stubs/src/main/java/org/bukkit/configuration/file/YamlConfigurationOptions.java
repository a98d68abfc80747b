// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private boolean copyDefaults;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, the defaults are saved with the values that were set or loaded. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
