/*
 * Gathers server health figures (TPS, tick time, heap use, online players) and chunk-task backlog
 * figures, smooths several of them with an exponential moving average, and stores the result as a
 * PerformanceSnapshot. Only sample advances the averages and replaces the stored snapshot.
 * snapshotWithTask reuses the stored server figures with fresh, unsmoothed task figures. Both are
 * synchronized, while lastSnapshot reads the volatile field without the lock.
 */
package org.bralevan.axochunks.performance;

import org.bralevan.axochunks.generation.ChunkTask;
import org.bukkit.Bukkit;

public final class PerformanceMonitor {
    /**
     * Weight of each new reading: a smoothed TPS of 20 and a reading of 16 gives 20 + 0.25 * (16 -
     * 20) = 19.
     */
    private static final double ALPHA = 0.25D;

    /**
     * Stays null until the first sample so smooth can seed each average with the first reading;
     * these fields are touched only under the instance lock.
     */
    private Double smoothedTps;
    private Double smoothedMspt;
    private Double smoothedMemoryPercent;
    private Double smoothedChunkMillis;
    private Double smoothedWaitMillis;

    /**
     * Volatile so lastSnapshot() sees the latest value without locking; holds the empty snapshot
     * until sample first runs.
     */
    private volatile PerformanceSnapshot lastSnapshot = PerformanceSnapshot.empty();

    public synchronized PerformanceSnapshot sample(ChunkTask task) {
        double tps;
        try {
            double[] values = Bukkit.getServer().getTPS();
            // Uses the first entry of the array; an empty array falls back to 20.
            tps = values.length == 0 ? 20.0D : values[0];
        } catch (UnsupportedOperationException ignored) {
            // A server without this call is treated as running at 20 TPS.
            tps = 20.0D;
        }

        double mspt;
        try {
            mspt = Bukkit.getServer().getAverageTickTime();
        } catch (UnsupportedOperationException ignored) {
            // Fallback tick time when the server does not supply one.
            mspt = 25.0D;
        }

        Runtime runtime = Runtime.getRuntime();
        long committedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // freeMemory counts only space inside the committed heap, so used heap is committed minus
        // free.
        long usedMemory = committedMemory - freeMemory;
        long maxMemory = runtime.maxMemory();

        int heapUsedPercent = percent(usedMemory, maxMemory);
        int heapCommittedPercent = percent(committedMemory, maxMemory);
        int processors = runtime.availableProcessors();
        int playersOnline;
        try {
            playersOnline = Bukkit.getOnlinePlayers().size();
        } catch (UnsupportedOperationException ignored) {
            playersOnline = 0;
        }

        double chunkMillis = task == null ? 0.0D : task.averageChunkMillis();
        int pendingRequests = task == null ? 0 : task.pendingRequests();
        int recentErrors = task == null ? 0 : task.drainRecentErrors();
        // Wait is measured against the current nanoTime.
        long waitMillis = task == null ? 0L : task.oldestPendingWaitMillis(System.nanoTime());

        smoothedTps = smooth(smoothedTps, tps);
        smoothedMspt = smooth(smoothedMspt, mspt);
        // Report the used heap: committed heap can be reserved in full at start (initial heap equal
        // to the max heap) and says nothing about how full it is. Example: 1 GB used, 3 GB
        // committed, 4 GB max gives 25 and 75, reported as 25.
        smoothedMemoryPercent = smooth(smoothedMemoryPercent, heapUsedPercent);
        smoothedChunkMillis = smooth(smoothedChunkMillis, chunkMillis);
        smoothedWaitMillis = smooth(smoothedWaitMillis, waitMillis);

        // Only TPS, tick time, memory percent, chunk time and wait are smoothed; the raw
        // percentages, byte counts, pending requests, players and errors pass through as read.
        lastSnapshot = new PerformanceSnapshot(
            smoothedTps,
            smoothedMspt,
            (int) Math.round(smoothedMemoryPercent),
            heapUsedPercent,
            heapCommittedPercent,
            usedMemory,
            committedMemory,
            maxMemory,
            processors,
            smoothedChunkMillis,
            pendingRequests,
            playersOnline,
            recentErrors,
            Math.round(smoothedWaitMillis)
        );
        return lastSnapshot;
    }

    public PerformanceSnapshot lastSnapshot() {
        return lastSnapshot;
    }

    /**
     * Builds a snapshot without storing it or updating the averages, so later calls to
     * lastSnapshot still return the last sampled one.
     */
    public synchronized PerformanceSnapshot snapshotWithTask(ChunkTask task) {
        double chunkMillis = task == null ? 0.0D : task.averageChunkMillis();
        int pendingRequests = task == null ? 0 : task.pendingRequests();
        int recentErrors = task == null ? 0 : task.drainRecentErrors();
        long waitMillis = task == null ? 0L : task.oldestPendingWaitMillis(System.nanoTime());
        PerformanceSnapshot last = lastSnapshot;
        return new PerformanceSnapshot(
            last.tps(),
            last.mspt(),
            last.memoryPercent(),
            last.heapUsedPercent(),
            last.heapCommittedPercent(),
            last.usedMemoryBytes(),
            last.committedMemoryBytes(),
            last.maxMemoryBytes(),
            last.processors(),
            chunkMillis,
            pendingRequests,
            last.playersOnline(),
            recentErrors,
            waitMillis
        );
    }

    // Exponential moving average; the first sample is taken as-is.
    private static double smooth(Double previous, double current) {
        return previous == null ? current : previous + ALPHA * (current - previous);
    }

    private static int percent(long value, long max) {
        // A non-positive max yields 0 instead of dividing by it; multiplying by 100.0 in double
        // avoids long overflow, e.g. 512 MB of 2048 MB gives 25.
        return max <= 0 ? 0 : (int) Math.round(value * 100.0D / max);
    }
}
