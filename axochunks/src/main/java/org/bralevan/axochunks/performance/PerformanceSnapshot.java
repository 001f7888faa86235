/*
 * Immutable set of load readings that PerformanceMonitor builds and AdaptiveLoadController judges.
 * empty() supplies a baseline before any sampling.
 */
package org.bralevan.axochunks.performance;

public record PerformanceSnapshot(double tps,
                                  double mspt,
                                  int memoryPercent,
                                  int heapUsedPercent,
                                  int heapCommittedPercent,
                                  long usedMemoryBytes,
                                  long committedMemoryBytes,
                                  long maxMemoryBytes,
                                  int processors,
                                  double averageChunkMillis,
                                  int pendingRequests,
                                  int playersOnline,
                                  int recentErrors,
                                  long oldestRequestWaitMillis) {

    /**
     * The baseline reads as an ideal server: 20 TPS, 0 ms tick time, no players and no task load.
     * Heap figures are the current ones, so the memory rules still see real usage. memoryPercent
     * here is the unsmoothed used-heap percentage. PerformanceMonitor starts with this as its
     * lastSnapshot.
     */
    public static PerformanceSnapshot empty() {
        Runtime runtime = Runtime.getRuntime();
        long committedBytes = runtime.totalMemory();
        long usedBytes = committedBytes - runtime.freeMemory();
        long maxBytes = runtime.maxMemory();
        int heapUsedPercent = percent(usedBytes, maxBytes);
        int heapCommittedPercent = percent(committedBytes, maxBytes);
        return new PerformanceSnapshot(20.0D,
            0.0D,
            heapUsedPercent,
            heapUsedPercent,
            heapCommittedPercent,
            usedBytes,
            committedBytes,
            maxBytes,
            runtime.availableProcessors(),
            0.0D,
            0,
            0,
            0,
            0L);
    }

    /**
     * Same rounding as PerformanceMonitor.percent: the nearest whole percent of max, and 0 when
     * max is not positive.
     */
    private static int percent(long value, long max) {
        if (max <= 0L) {
            return 0;
        }
        return (int) Math.round((value * 100.0D) / max);
    }
}
