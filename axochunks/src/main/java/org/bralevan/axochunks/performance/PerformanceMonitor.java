/*
 * Samples server TPS, tick time, heap use, player count and the given task's chunk statistics into
 * a PerformanceSnapshot. Noisy values are smoothed with an exponential moving average. sample
 * updates that smoothed state and stores the result as lastSnapshot. snapshotWithTask reuses those
 * server figures with fresh, unsmoothed task figures, so its server view is only as current as the
 * last sample. The mutating methods are synchronized; lastSnapshot is volatile so it can be read
 * without the lock.
 */
package org.bralevan.axochunks.performance;

import org.bralevan.axochunks.generation.ChunkTask;
import org.bukkit.Bukkit;

public final class PerformanceMonitor {

    /**
     * Weight of each new reading: a previous 20 TPS and a new 16 give 20 + (16 − 20) × 0.25 = 19.
     */
    private static final double ALPHA = 0.25D;

    /**
     * Each of these stays null until the first sample; hasSampled checks smoothedTps for that.
     */
    private Double smoothedTps;
    private Double smoothedMspt;
    private Double smoothedMemoryPercent;
    private Double smoothedChunkMillis;
    private Double smoothedWaitMillis;
    private volatile PerformanceSnapshot lastSnapshot = PerformanceSnapshot.empty();

    public synchronized PerformanceSnapshot sample(ChunkTask task) {
        double rawTps;
        // Falls back to a nominal 20 TPS and 25 ms tick time when the server does not support
        // these calls; an empty TPS array also reads as 20.
        try {
            double[] tps = Bukkit.getServer().getTPS();
            rawTps = tps.length == 0 ? 20.0D : tps[0];
        } catch (UnsupportedOperationException ignored) {
            rawTps = 20.0D;
        }
        double rawMspt;
        try {
            rawMspt = Bukkit.getServer().getAverageTickTime();
        } catch (UnsupportedOperationException ignored) {
            rawMspt = 25.0D;
        }

        Runtime runtime = Runtime.getRuntime();
        long totalMemoryBytes = runtime.totalMemory();
        // Used heap is committed minus free, and both percentages are taken against the maximum
        // heap rather than the committed size.
        long usedMemoryBytes = totalMemoryBytes - runtime.freeMemory();
        long maxMemoryBytes = runtime.maxMemory();
        int heapUsedPercent = percent(usedMemoryBytes, maxMemoryBytes);
        int heapCommittedPercent = percent(totalMemoryBytes, maxMemoryBytes);
        int processors = runtime.availableProcessors();
        int playersOnline;
        try {
            playersOnline = Bukkit.getOnlinePlayers().size();
        } catch (UnsupportedOperationException ignored) {
            playersOnline = 0;
        }
        // A null task yields zero for every task figure, so only server load shapes the snapshot.
        double rawChunkMillis = task == null ? 0.0D : task.averageChunkMillis();
        int pendingRequests = task == null ? 0 : task.pendingRequests();
        int recentErrors = task == null ? 0 : task.drainRecentErrors();
        long rawWaitMillis = task == null ? 0L : task.oldestPendingWaitMillis(System.nanoTime());

        smoothedTps = smooth(smoothedTps, rawTps);
        smoothedMspt = smooth(smoothedMspt, rawMspt);
        // Memory pressure is the used heap as a share of the max heap; committed heap can be
        // reserved in full at start, with the initial heap equal to the max heap.
        smoothedMemoryPercent = smooth(smoothedMemoryPercent, heapUsedPercent);
        smoothedChunkMillis = smooth(smoothedChunkMillis, rawChunkMillis);
        smoothedWaitMillis = smooth(smoothedWaitMillis, rawWaitMillis);
        // Pending requests, players and error counts go in raw; only TPS, tick time, memory, chunk
        // time and wait time are smoothed.
        lastSnapshot = new PerformanceSnapshot(
            smoothedTps,
            smoothedMspt,
            (int) Math.round(smoothedMemoryPercent),
            heapUsedPercent,
            heapCommittedPercent,
            usedMemoryBytes,
            totalMemoryBytes,
            maxMemoryBytes,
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

    public synchronized boolean hasSampled() {
        return smoothedTps != null;
    }

    /**
     * Server-wide fields come from the last sample, or from the empty() defaults before any
     * sample; task fields are read now and are not smoothed.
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

    /**
     * The first reading is taken as-is, so smoothing starts from a real value rather than from
     * zero.
     */
    private static double smooth(Double previous, double current) {
        if (previous == null) {
            return current;
        }
        return previous + ((current - previous) * ALPHA);
    }

    /**
     * Rounds to the nearest whole percent, so 3 GiB of a 4 GiB maximum gives 75; a non-positive
     * max yields 0.
     */
    private static int percent(long value, long max) {
        if (max <= 0L) {
            return 0;
        }
        return (int) Math.round((value * 100.0D) / max);
    }
}
