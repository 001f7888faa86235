/*
 * Builds the chunk pregeneration pipeline when the plugin is enabled and shuts it down when it is
 * disabled. onEnable first refreshes config.yml on disk, then reloads and parses it into settings.
 * It then creates a platform scheduler and hands it, with a progress logger, performance monitor,
 * adaptive load controller and task store, to a single ChunkGenerationManager. The command is
 * registered before the manager starts. reloadPluginSettings repeats the config steps and pushes
 * the new settings into the running manager instead of rebuilding it.
 */
package org.bralevan.axochunks;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import org.bralevan.axochunks.command.AxoChunksCommand;
import org.bralevan.axochunks.console.ProgressLogger;
import org.bralevan.axochunks.generation.ChunkGenerationManager;
import org.bralevan.axochunks.generation.TaskOperationResult;
import org.bralevan.axochunks.performance.AdaptiveLoadController;
import org.bralevan.axochunks.performance.PerformanceMonitor;
import org.bralevan.axochunks.platform.SchedulerAdapter;
import org.bralevan.axochunks.platform.SchedulerFactory;
import org.bralevan.axochunks.storage.ConfigFileUpdater;
import org.bralevan.axochunks.storage.TaskStorage;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoChunks extends JavaPlugin {
    /**
     * Replaced as a whole on every reload; AxoChunksCommand reads it through settings() for the
     * default shape, so player create commands pick up reloaded values.
     */
    private AxoChunksSettings settings;
    private SchedulerAdapter scheduler;
    private ChunkGenerationManager generationManager;

    @Override
    public void onEnable() {
        // Must run before reloadConfig so that getConfig parses the file after ConfigFileUpdater
        // has had the chance to rewrite it; reversed, the first settings would come from the
        // previous file contents.
        updateBundledFiles();
        reloadConfig();
        settings = AxoChunksSettings.from(getConfig());

        scheduler = SchedulerFactory.create(this);
        ProgressLogger progressLogger = new ProgressLogger(getLogger());
        PerformanceMonitor performanceMonitor = new PerformanceMonitor();
        AdaptiveLoadController adaptiveLoadController = new AdaptiveLoadController(settings);
        TaskStorage taskStorage = new TaskStorage(getDataFolder().toPath(), getLogger());

        generationManager = new ChunkGenerationManager(
                this,
                scheduler,
                taskStorage,
                progressLogger,
                performanceMonitor,
                adaptiveLoadController,
                settings
        );

        // The command holds a reference to the manager, so the manager has to exist before the
        // command object is built and registered.
        registerCommands(new AxoChunksCommand(this, generationManager));
        generationManager.start();

        getLogger().info("Plugin iniciado en modo " + (scheduler.isFolia() ? "Folia" : "Paper") + ".");
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the manager was built; the check keeps shutdown from
        // throwing in that case.
        if (generationManager != null) {
            generationManager.shutdown();
        }
    }

    /**
     * Follows the same update, reload, parse order as onEnable, but keeps the existing manager,
     * scheduler and storage and only swaps the settings they see; it always reports success.
     */
    public TaskOperationResult reloadPluginSettings() {
        updateBundledFiles();
        reloadConfig();
        settings = AxoChunksSettings.from(getConfig());
        generationManager.updateSettings(settings);
        return TaskOperationResult.success("Configuracion recargada.");
    }

    public AxoChunksSettings settings() {
        return settings;
    }

    /**
     * Gives ConfigFileUpdater the data folder and the copy of config.yml packaged in the plugin
     * jar; JavaPlugin.getResource returns null when that resource is absent.
     */
    private void updateBundledFiles() {
        ConfigFileUpdater.updateBundledYaml(
                getDataFolder().toPath(),
                "config.yml",
                getResource("config.yml"),
                getLogger()
        );
    }

    /**
     * Paper's lifecycle manager runs this handler on each COMMANDS event, registering the same
     * command instance as /axochunks with the alias /achunks.
     */
    private void registerCommands(BasicCommand command) {
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            commands.register(
                    "axochunks",
                    "Pregenerador adaptativo de chunks para Paper y Folia",
                    List.of("achunks"),
                    command
            );
        });
    }

}
