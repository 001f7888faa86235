// Stand-in for Paper's API: only the members the plug-in calls. JavaPluginLoader gives it its
// data folder plugins/<name>, logger and lifecycle manager before onEnable.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private Logger logger;
    private LifecycleEventManager<Plugin> lifecycleManager;
    private FileConfiguration config;

    final void init(File dataFolder, Logger logger, LifecycleEventManager<Plugin> lifecycleManager) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.lifecycleManager = lifecycleManager;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads config.yml from the data folder; a missing or unreadable file gives an empty one.
     */
    public void reloadConfig() {
        // Unlike Bukkit, the jar's own config.yml is not set as this config's defaults.
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            return;
        }
        try {
            config.load(file);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Cannot load " + file, exception);
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }
}
