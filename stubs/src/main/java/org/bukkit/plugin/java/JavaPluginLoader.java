// Stand-in for the server's plug-in loader: creates the plug-in named by the plugin.yml on the
// class path, with its data folder plugins/<name> and a logger that prints to standard output.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Unlike Bukkit's loader, which reads plugin.yml from a plug-in jar and validates its name and
     * main class, this reads the copy on the class path without those checks.
     */
    public static JavaPlugin load(File pluginsFolder, LifecycleEventManager<Plugin> lifecycleManager)
            throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = JavaPluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        JavaPlugin plugin = Class.forName(description.getString("main"))
                .asSubclass(JavaPlugin.class)
                .getDeclaredConstructor()
                .newInstance();
        plugin.init(new File(pluginsFolder, name), logger(name), lifecycleManager);
        return plugin;
    }

    /**
     * Records go straight to standard output, where Bukkit's plug-in logger sends them to the
     * server's logger.
     */
    private static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.printf("[%tT %s]: [%s] %s%n", record.getMillis(), record.getLevel(), name, record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
