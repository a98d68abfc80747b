package me.cybelor.punish.utils.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML configuration tied to its file in the plugin's data folder.
 */
public class Config extends YamlConfiguration {

    private File file;

    public Config(File file) {
        this.file = file;
    }

    /**
     * Writes the file, creating the data folder when it is missing. With copyDefaults set, the
     * defaults are written beside the values that were set or loaded.
     */
    public void defaultSaveConfig() {
        try {
            save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
