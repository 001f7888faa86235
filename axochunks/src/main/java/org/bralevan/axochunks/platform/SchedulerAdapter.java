/*
 * Schedules tasks globally, for a world chunk, or asynchronously, with each call returning a
 * ScheduledHandle for cancelling it.
 */
package org.bralevan.axochunks.platform;

import java.util.concurrent.TimeUnit;

import org.bukkit.World;

public interface SchedulerAdapter {
    ScheduledHandle runGlobal(Runnable task);

    ScheduledHandle runGlobalRepeating(Runnable task, long initialDelayTicks, long periodTicks);

    ScheduledHandle runRegion(World world, int chunkX, int chunkZ, Runnable task);

    ScheduledHandle runAsync(Runnable task);

    /**
     * Unlike the global repeat, which counts its delay and period in ticks, the async repeat takes
     * an explicit TimeUnit.
     */
    ScheduledHandle runAsyncRepeating(Runnable task, long delay, long period, TimeUnit unit);

    void cancelAll();

    boolean isFolia();
}
