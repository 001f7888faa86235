package org.bralevan.axochunks.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Maps each call onto the server's own schedulers. On Paper the region scheduler runs on the main
 * thread; on Folia it runs on the thread that owns the region.
 */
final class ServerSchedulerAdapter implements SchedulerAdapter {
    private final Plugin plugin;
    /**
     * Only reported by isFolia(); both servers take the same calls.
     */
    private final boolean folia;

    ServerSchedulerAdapter(Plugin plugin, boolean folia) {
        this.plugin = plugin;
        this.folia = folia;
    }

    @Override
    public ScheduledHandle runGlobal(Runnable task) {
        // The scheduler passes its task handle to the lambda; it is ignored so a plain Runnable
        // fits.
        return handle(Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> task.run()));
    }

    @Override
    public ScheduledHandle runGlobalRepeating(Runnable task, long initialDelayTicks, long periodTicks) {
        return handle(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, ignored -> task.run(), initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledHandle runRegion(World world, int chunkX, int chunkZ, Runnable task) {
        // The chunk coordinates choose the region whose thread runs the task.
        return handle(Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, ignored -> task.run()));
    }

    @Override
    public ScheduledHandle runAsync(Runnable task) {
        // runNow starts at once on the async pool, off the tick and region threads.
        return handle(Bukkit.getAsyncScheduler().runNow(plugin, ignored -> task.run()));
    }

    @Override
    public ScheduledHandle runAsyncRepeating(Runnable task, long delay, long period, TimeUnit unit) {
        return handle(Bukkit.getAsyncScheduler().runAtFixedRate(plugin, ignored -> task.run(), delay, period, unit));
    }

    /**
     * Region tasks are not cancelled here; the global and async tasks are all the plug-in's
     * repeating work.
     */
    @Override
    public void cancelAll() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }

    @Override
    public boolean isFolia() {
        return folia;
    }

    private static ScheduledHandle handle(ScheduledTask task) {
        // Cancelling the handle cancels the underlying scheduled task.
        return task::cancel;
    }
}
