/*
 * Tracks one chunk-generation job over a block radius around a centre. While the job is running it
 * hands out coordinates from a spiral iterator and counts in-flight requests against a concurrency
 * limit. It tallies successes and failures as results arrive. Live counters update at once, but a
 * separate checkpoint advances only over a gap-free prefix of finished iterator indices, so a
 * stored snapshot never counts work that sits after an unfinished index. Status changes fold
 * running time into elapsed time, and speeds are smoothed with exponential averages; the public
 * methods that touch mutable state are synchronized on the instance.
 */
package org.bralevan.axochunks.generation;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

public final class ChunkTask {
    /**
     * Weight of the newest sample in the moving average of chunk duration; with an average of 10
     * ms and a new 20 ms sample the average becomes 12 ms.
     */
    private static final double CHUNK_TIME_ALPHA = 0.20D;
    /**
     * Weight of the newest throughput sample; a current 100 chunks/s and a 200 chunks/s sample
     * give 135 chunks/s.
     */
    private static final double SPEED_ALPHA = 0.35D;
    private static final int CHUNK_SIZE = 16;

    private final String name;
    private final String worldName;
    private final UUID worldUuid;
    private final long worldSeed;
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final int centerChunkX;
    private final int centerChunkZ;
    private final int chunkRadius;
    private final ChunkShape shape;
    /**
     * Taken as given by the restoring constructor rather than recomputed from shape and radius.
     */
    private final long totalChunks;

    private final SpiralChunkIterator iterator;
    /**
     * Results for indices above the checkpoint, held until every lower index has finished; the key
     * is the iterator's raw index.
     */
    private final NavigableMap<Long, RawResult> finalizedRawResults = new TreeMap<>();
    /**
     * In-flight requests keyed by coordinate key; the map's size is what the concurrency limit is
     * checked against.
     */
    private final Map<Long, PendingRequest> pendingRequests = new HashMap<>();
    private final long createdAtMillis;

    private long processedChunks;
    private long failedChunks;
    /**
     * The checkpoint counters include only results at indices below checkpointIteratorIndex, so
     * they can lag the live counters while requests finish out of order.
     */
    private long checkpointProcessedChunks;
    private long checkpointFailedChunks;
    private long checkpointIteratorIndex;
    private ChunkTaskStatus status;
    private long startedAtMillis;
    private long elapsedMillis;
    /**
     * Zero means no running interval is open; nonzero is the wall-clock start of the current one.
     */
    private long runningSinceMillis;
    private long completedSinceLastSave;
    private long lastSaveMillis;
    private long lastProgressLogMillis;
    private long lastSpeedSampleMillis;
    private long lastSpeedSampleCompleted;
    private double currentSpeed;
    private double averageSpeed;
    private double averageChunkMillis;
    private int currentConcurrency;
    private long recentErrors;

    public ChunkTask(String name, String worldName, UUID worldUuid, long worldSeed, int centerX, int centerZ, int radius, ChunkShape shape, int initialConcurrency, long createdAtMillis) {
        // Starts a fresh job: the total is derived from shape and radius, counters and elapsed
        // time are zero, and the status is READY.
        this(name, worldName, worldUuid, worldSeed, centerX, centerZ, radius, shape, countChunks(shape, radius), 0L, 0L, 0L, ChunkTaskStatus.READY, 0L, 0L, 0.0D, 0.0D, initialConcurrency, createdAtMillis);
    }

    /**
     * Rebuilds a job from stored values; negative counts, times and speeds are clamped to zero and
     * concurrency to at least one.
     */
    public ChunkTask(String name, String worldName, UUID worldUuid, long worldSeed, int centerX, int centerZ, int radius, ChunkShape shape, long totalChunks, long processedChunks, long failedChunks, long iteratorIndex, ChunkTaskStatus status, long startedAtMillis, long elapsedMillis, double currentSpeed, double averageSpeed, int currentConcurrency, long createdAtMillis) {
        this.name = name;
        this.worldName = worldName;
        this.worldUuid = worldUuid;
        this.worldSeed = worldSeed;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        // floorDiv keeps negative coordinates in the right chunk: block -1 maps to chunk -1, not
        // 0.
        this.centerChunkX = Math.floorDiv(centerX, CHUNK_SIZE);
        this.centerChunkZ = Math.floorDiv(centerZ, CHUNK_SIZE);
        this.chunkRadius = blockRadiusToChunkRadius(radius);
        this.shape = shape;
        this.totalChunks = totalChunks;
        this.processedChunks = Math.max(0L, processedChunks);
        this.failedChunks = Math.max(0L, failedChunks);
        // The stored counters are treated as already checkpointed, so the live and checkpoint
        // values start equal.
        this.checkpointProcessedChunks = this.processedChunks;
        this.checkpointFailedChunks = this.failedChunks;
        this.checkpointIteratorIndex = Math.max(0L, iteratorIndex);
        this.status = status;
        this.startedAtMillis = Math.max(0L, startedAtMillis);
        this.elapsedMillis = Math.max(0L, elapsedMillis);
        this.currentSpeed = Math.max(0.0D, currentSpeed);
        this.averageSpeed = Math.max(0.0D, averageSpeed);
        this.currentConcurrency = Math.max(1, currentConcurrency);
        this.createdAtMillis = createdAtMillis > 0L ? createdAtMillis : System.currentTimeMillis();
        // The iterator resumes at the checkpoint index, and indices it reports through the
        // callback are recorded as skipped so the checkpoint can move past them.
        this.iterator = new SpiralChunkIterator(this.centerChunkX, this.centerChunkZ, chunkRadius, shape, checkpointIteratorIndex, checkpointIteratorIndex, this::recordSkippedIndex);
        // A job restored as RUNNING opens a new running interval now, so time spent stopped is not
        // added to elapsed time.
        if (status == ChunkTaskStatus.RUNNING) {
            this.runningSinceMillis = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        this.lastSaveMillis = now;
        this.lastProgressLogMillis = now;
        this.lastSpeedSampleMillis = now;
        // The speed baseline starts at the restored count so the first sample does not treat
        // earlier work as new.
        this.lastSpeedSampleCompleted = completedChunks();
    }

    /**
     * Returns empty whenever the job is not RUNNING, so a paused job hands out no more work.
     */
    public synchronized Optional<ChunkCoordinate> nextChunk() {
        if (status != ChunkTaskStatus.RUNNING) {
            return Optional.empty();
        }
        return iterator.next();
    }

    public synchronized void markRequestStarted(ChunkCoordinate coordinate, long startedNanos) {
        // A second start for the same coordinate key replaces the earlier entry instead of adding
        // a slot.
        pendingRequests.put(coordinate.key(), new PendingRequest(coordinate.iteratorIndex(), startedNanos));
    }

    public synchronized boolean recordResult(ChunkCoordinate coordinate, boolean success, long durationNanos) {
        // The request is removed before the status check, so its slot is freed even when a late
        // result is discarded.
        pendingRequests.remove(coordinate.key());
        if (status.isTerminal()) {
            return false;
        }
        if (success) {
            processedChunks++;
        } else {
            failedChunks++;
            recentErrors++;
        }
        completedSinceLastSave++;
        recordChunkDuration(durationNanos);
        // Success and failure also feed the checkpoint, which advances only once all lower indices
        // are done.
        finishRawIndex(coordinate.iteratorIndex(), success ? RawResult.SUCCESS : RawResult.FAILED);
        return true;
    }

    public synchronized void markRunning(long nowMillis) {
        if (status.isTerminal()) {
            return;
        }
        // Only the first run sets the start time; later resumes keep it.
        if (startedAtMillis == 0L) {
            startedAtMillis = nowMillis;
        }
        // An open interval is kept, so calling this twice does not restart the elapsed clock.
        if (runningSinceMillis == 0L) {
            runningSinceMillis = nowMillis;
        }
        status = ChunkTaskStatus.RUNNING;
    }

    /**
     * Elapsed time is folded in only from RUNNING; terminal states stay unchanged and any other
     * state becomes PAUSED.
     */
    public synchronized void markPaused(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        if (!status.isTerminal()) {
            status = ChunkTaskStatus.PAUSED;
        }
    }

    /**
     * Only a RUNNING job is moved to AUTO_PAUSED; every other state is left as it is.
     */
    public synchronized void markAutoPaused(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
            status = ChunkTaskStatus.AUTO_PAUSED;
        }
    }

    /**
     * This method and the next two set their status unconditionally, even over another terminal
     * status.
     */
    public synchronized void markCompleted(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        status = ChunkTaskStatus.COMPLETED;
    }

    public synchronized void markCancelled(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        status = ChunkTaskStatus.CANCELLED;
    }

    public synchronized void markFailed(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        status = ChunkTaskStatus.FAILED;
    }

    /**
     * Saves are due when either limit is reached; with limits of 500 chunks and 30000 ms, 500
     * results or 30 s since the last save trigger one.
     */
    public synchronized boolean shouldSave(long nowMillis, long saveEveryChunks, long saveEveryMillis) {
        return completedSinceLastSave >= saveEveryChunks || nowMillis - lastSaveMillis >= saveEveryMillis;
    }

    public synchronized void markSaved(long nowMillis) {
        completedSinceLastSave = 0L;
        lastSaveMillis = nowMillis;
    }

    public synchronized boolean shouldLogProgress(long nowMillis, long intervalMillis) {
        return nowMillis - lastProgressLogMillis >= intervalMillis;
    }

    public synchronized void markProgressLogged(long nowMillis) {
        refreshSpeed(nowMillis);
        lastProgressLogMillis = nowMillis;
    }

    /**
     * With 500 chunks done in 2000 ms the sample is 250/s, and a prior speed of 100 smooths to
     * 152.5. A zero or negative time delta leaves every figure and the baseline unchanged.
     */
    public synchronized void refreshSpeed(long nowMillis) {
        long completed = completedChunks();
        long deltaCompleted = completed - lastSpeedSampleCompleted;
        long deltaMillis = nowMillis - lastSpeedSampleMillis;
        if (deltaMillis > 0L) {
            double sample = deltaCompleted / (deltaMillis / 1000.0D);
            currentSpeed = currentSpeed <= 0.0D ? sample : currentSpeed + SPEED_ALPHA * (sample - currentSpeed);
            long elapsed = elapsedMillis(nowMillis);
            averageSpeed = elapsed > 0L ? completed / (elapsed / 1000.0D) : 0.0D;
            lastSpeedSampleCompleted = completed;
            lastSpeedSampleMillis = nowMillis;
        }
    }

    /**
     * Persists checkpoint counters and the checkpoint index rather than live values, so a reload
     * replays every index not yet in the gap-free prefix.
     */
    public synchronized ChunkTaskSnapshot snapshotForStorage(long nowMillis) {
        double average = averageSpeed(nowMillis);
        return new ChunkTaskSnapshot(name, worldName, worldUuid, worldSeed, centerX, centerZ, radius, shape, totalChunks, checkpointProcessedChunks, checkpointFailedChunks, checkpointIteratorIndex, status, createdAtMillis, startedAtMillis, elapsedMillis(nowMillis), currentSpeed, average, estimatedRemainingMillis(average), currentConcurrency);
    }

    /**
     * Uses live counters and the iterator's next index, for display rather than storage.
     */
    public synchronized ChunkTaskSnapshot snapshot(long nowMillis) {
        double average = averageSpeed(nowMillis);
        return new ChunkTaskSnapshot(name, worldName, worldUuid, worldSeed, centerX, centerZ, radius, shape, totalChunks, processedChunks, failedChunks, iterator.nextIndex(), status, createdAtMillis, startedAtMillis, elapsedMillis(nowMillis), currentSpeed, average, estimatedRemainingMillis(average), currentConcurrency);
    }

    public synchronized boolean isGenerationComplete() {
        // Requires an empty pending map too, so results still in flight keep the job open.
        return completedChunks() >= totalChunks && pendingRequests.isEmpty();
    }

    public synchronized boolean canPumpMore() {
        return status == ChunkTaskStatus.RUNNING && pendingRequests.size() < currentConcurrency;
    }

    public synchronized int availableRequestSlots() {
        if (status != ChunkTaskStatus.RUNNING) {
            return 0;
        }
        return Math.max(0, currentConcurrency - pendingRequests.size());
    }

    public synchronized int pendingRequests() {
        return pendingRequests.size();
    }

    /**
     * Returns 0 when nothing is pending; otherwise the age of the earliest start, converted from
     * nanoseconds to milliseconds.
     */
    public synchronized long oldestPendingWaitMillis(long nowNanos) {
        long oldest = Long.MAX_VALUE;
        for (PendingRequest request : pendingRequests.values()) {
            oldest = Math.min(oldest, request.startedNanos());
        }
        if (oldest == Long.MAX_VALUE) {
            return 0L;
        }
        return Math.max(0L, (nowNanos - oldest) / 1_000_000L);
    }

    public synchronized int drainRecentErrors() {
        long errors = recentErrors;
        recentErrors = 0L;
        // Clamps to int range when more errors built up than an int can hold.
        return errors > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) errors;
    }

    public synchronized void setCurrentConcurrency(int currentConcurrency) {
        this.currentConcurrency = Math.max(1, currentConcurrency);
    }

    /**
     * A job that was running or auto-paused goes back to READY with no open interval, so
     * markRunning later starts a fresh one; elapsed time is not added here.
     */
    public synchronized void restoreAutoResumeState() {
        if (status == ChunkTaskStatus.RUNNING || status == ChunkTaskStatus.AUTO_PAUSED) {
            status = ChunkTaskStatus.READY;
            runningSinceMillis = 0L;
        }
    }

    private void recordSkippedIndex(long rawIndex) {
        finishRawIndex(rawIndex, RawResult.SKIPPED);
    }

    // Advances the checkpoint only over a contiguous run of finished indices; out-of-order results wait in the map.
    private void finishRawIndex(long rawIndex, RawResult result) {
        // Indices below the checkpoint have already been counted, so repeated results there are
        // ignored.
        if (rawIndex < checkpointIteratorIndex) {
            return;
        }
        // With checkpoint 5 and results held for 6 and 7, a result for 5 applies 5, then drains 6
        // and 7 from the map, leaving the checkpoint at 8.
        if (rawIndex == checkpointIteratorIndex) {
            applyRawResult(result);
            checkpointIteratorIndex++;
            RawResult next;
            while ((next = finalizedRawResults.remove(checkpointIteratorIndex)) != null) {
                applyRawResult(next);
                checkpointIteratorIndex++;
            }
            // The iterator is told the new checkpoint after each advance.
            iterator.setCheckpointIndex(checkpointIteratorIndex);
            return;
        }
        finalizedRawResults.put(rawIndex, result);
    }

    private void applyRawResult(RawResult result) {
        // SKIPPED advances the index but counts as neither success nor failure.
        if (result == RawResult.SUCCESS) {
            checkpointProcessedChunks++;
        } else if (result == RawResult.FAILED) {
            checkpointFailedChunks++;
        }
    }

    private void recordChunkDuration(long durationNanos) {
        double millis = durationNanos / 1_000_000.0D;
        averageChunkMillis = averageChunkMillis <= 0.0D ? millis : averageChunkMillis + CHUNK_TIME_ALPHA * (millis - averageChunkMillis);
    }

    private void accumulateElapsed(long nowMillis) {
        // Does nothing when no interval is open, so repeated pause or stop calls do not
        // double-count time.
        if (runningSinceMillis > 0L) {
            elapsedMillis += Math.max(0L, nowMillis - runningSinceMillis);
            runningSinceMillis = 0L;
        }
    }

    private long completedChunks() {
        return processedChunks + failedChunks;
    }

    private double averageSpeed(long nowMillis) {
        long elapsed = elapsedMillis(nowMillis);
        // Without any elapsed time the stored average is returned, which keeps a restored figure
        // visible before the job runs.
        return elapsed > 0L ? completedChunks() / (elapsed / 1000.0D) : averageSpeed;
    }

    /**
     * Returns -1 when the rate is unknown; 1000 remaining chunks at 50 chunks/s gives 20000 ms.
     */
    private long estimatedRemainingMillis(double average) {
        if (average <= 0.0D) {
            return -1L;
        }
        long remaining = Math.max(0L, totalChunks - completedChunks());
        return Math.round((remaining / average) * 1000.0D);
    }

    public synchronized long elapsedMillis(long nowMillis) {
        // An open running interval is added to the stored elapsed time without closing it.
        if (status == ChunkTaskStatus.RUNNING && runningSinceMillis > 0L) {
            return elapsedMillis + Math.max(0L, nowMillis - runningSinceMillis);
        }
        return elapsedMillis;
    }

    public String name() {
        return name;
    }

    public String normalizedName() {
        // Locale.ROOT keeps the lowercase form the same whatever the default locale is.
        return name.toLowerCase(Locale.ROOT);
    }

    public String worldName() {
        return worldName;
    }

    public UUID worldUuid() {
        return worldUuid;
    }

    public long worldSeed() {
        return worldSeed;
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public int radius() {
        return radius;
    }

    public int centerChunkX() {
        return centerChunkX;
    }

    public int centerChunkZ() {
        return centerChunkZ;
    }

    public int chunkRadius() {
        return chunkRadius;
    }

    public ChunkShape shape() {
        return shape;
    }

    public long totalChunks() {
        return totalChunks;
    }

    public synchronized long processedChunks() {
        return processedChunks;
    }

    public synchronized long failedChunks() {
        return failedChunks;
    }

    public synchronized ChunkTaskStatus status() {
        return status;
    }

    public synchronized double currentSpeed() {
        return currentSpeed;
    }

    public synchronized double averageChunkMillis() {
        return averageChunkMillis;
    }

    public synchronized int currentConcurrency() {
        return currentConcurrency;
    }

    public long createdAtMillis() {
        return createdAtMillis;
    }

    public Instant createdAt() {
        return Instant.ofEpochMilli(createdAtMillis);
    }

    /**
     * Outcome of one iterator index as seen by the checkpoint.
     */
    private enum RawResult {
        SKIPPED,
        SUCCESS,
        FAILED
    }

    /**
     * Its start time is what oldestPendingWaitMillis reads.
     */
    private record PendingRequest(long rawIndex, long startedNanos) {
    }

    /**
     * Converts the block radius to chunks first, so the shape counts in chunk units.
     */
    public static long countChunks(ChunkShape shape, int radiusBlocks) {
        return shape.countChunks(blockRadiusToChunkRadius(radiusBlocks));
    }

    /**
     * Rounds up so partly covered chunks are included: 16 blocks gives 1 chunk, 17 gives 2, and
     * zero or negative gives 0.
     */
    public static int blockRadiusToChunkRadius(int radiusBlocks) {
        if (radiusBlocks <= 0) {
            return 0;
        }
        return Math.ceilDiv(radiusBlocks, CHUNK_SIZE);
    }
}
