package me.cybelor.punish.utils.config;

import java.io.File;
import java.io.IOException;

import me.cybelor.punish.Punish;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Opens configuration files in the plugin's data folder (plugins/Punish/).
 */
public class ConfigManager {

    private Punish plugin;

    public ConfigManager(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * The file's values are loaded when it exists. Otherwise the Config starts empty and the file is
     * only written by defaultSaveConfig.
     */
    public Config getNewConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        Config config = new Config(file);
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                e.printStackTrace();
            }
        }
        return config;
    }
}
