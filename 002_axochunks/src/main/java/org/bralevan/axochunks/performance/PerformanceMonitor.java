/*
 * Samples server tick rate, tick time, heap use, player count and, when a chunk task is given, its
 * timing and queue figures. Tick rate, tick time, used-heap percent, chunk time and oldest wait
 * are smoothed across calls. Each result becomes a snapshot that other threads read through the
 * volatile field without taking the lock.
 */
package org.bralevan.axochunks.performance;

import org.bralevan.axochunks.generation.ChunkTask;
import org.bukkit.Bukkit;

public final class PerformanceMonitor {

    /**
     * Each sample moves a smoothed value a quarter of the way toward the new reading: previous 20,
     * current 16 gives 20 + (16 - 20) * 0.25 = 19.
     */
    private static final double ALPHA = 0.25;

    /**
     * These stay null until the first sample and are only touched inside the synchronized sample
     * method.
     */
    private Double smoothedTps;
    private Double smoothedMspt;
    private Double smoothedMemoryPercent;
    private Double smoothedChunkMillis;
    private Double smoothedWaitMillis;
    private volatile PerformanceSnapshot lastSnapshot = PerformanceSnapshot.empty();

    public synchronized PerformanceSnapshot sample(ChunkTask task) {
        double[] tpsValues = Bukkit.getServer().getTPS();
        // An empty TPS array falls back to a full 20.0 rather than failing on index 0.
        double tps = tpsValues.length == 0 ? 20.0D : tpsValues[0];
        double mspt = Bukkit.getServer().getAverageTickTime();

        Runtime runtime = Runtime.getRuntime();
        long committedMemory = runtime.totalMemory();
        // Heap actually in use; committed memory above is everything the JVM has reserved.
        long usedMemory = committedMemory - runtime.freeMemory();
        long memoryMax = runtime.maxMemory();
        int memoryUsedPercent = percent(usedMemory, memoryMax);
        int committedMemoryPercent = percent(committedMemory, memoryMax);

        int cpuCores = runtime.availableProcessors();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        // With no task, chunk time and wait feed zeros, so their smoothed values decay toward
        // zero.
        double chunkMillis = task == null ? 0.0D : task.averageChunkMillis();
        int pendingRequests = task == null ? 0 : task.pendingRequests();
        int recentErrors = task == null ? 0 : task.drainRecentErrors();
        long oldestWaitMillis = task == null ? 0L : task.oldestPendingWaitMillis(System.nanoTime());

        smoothedTps = smooth(smoothedTps, tps);
        smoothedMspt = smooth(smoothedMspt, mspt);
        // The used heap drives the smoothed RAM figure, so a large committed heap that is mostly
        // free does not count as pressure.
        smoothedMemoryPercent = smooth(smoothedMemoryPercent, memoryUsedPercent);
        smoothedChunkMillis = smooth(smoothedChunkMillis, chunkMillis);
        smoothedWaitMillis = smooth(smoothedWaitMillis, oldestWaitMillis);

        // Counts and raw memory figures go in unsmoothed beside the smoothed values.
        lastSnapshot = new PerformanceSnapshot(
                smoothedTps,
                smoothedMspt,
                (int) Math.round(smoothedMemoryPercent),
                memoryUsedPercent,
                committedMemoryPercent,
                usedMemory,
                committedMemory,
                memoryMax,
                cpuCores,
                smoothedChunkMillis,
                pendingRequests,
                onlinePlayers,
                recentErrors,
                Math.round(smoothedWaitMillis)
        );
        return lastSnapshot;
    }

    public PerformanceSnapshot lastSnapshot() {
        return lastSnapshot;
    }

    private static double smooth(Double previous, double current) {
        if (previous == null) {
            return current;
        }
        return previous + ((current - previous) * ALPHA);
    }

    private static int percent(long value, long max) {
        // A non-positive maximum yields 0 instead of dividing by it.
        if (max <= 0L) {
            return 0;
        }
        // For example, 512 of 2048 gives 25.
        return (int) Math.round((value * 100.0D) / max);
    }
}
