/*
 * Tracks one chunk-generation job over a shaped area around a center block. It hands out chunk
 * coordinates in spiral order, counts successes and failures, and keeps timing and speed figures.
 * Callers poll for coordinates while the task is RUNNING and has a free request slot, then report
 * each outcome through recordResult. The live counters change as soon as a result arrives. The
 * checkpoint counters and checkpoint index advance only over an unbroken run of finished spiral
 * indices, and those are the values a stored snapshot carries. The instance monitor guards all
 * mutable state.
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
     * Smoothing weight for the moving average of per-chunk duration: each new sample moves the
     * average 20% of the way toward it.
     */
    private static final double CHUNK_TIME_ALPHA = 0.2D;
    /**
     * Smoothing weight for currentSpeed: each new sample moves the speed 35% of the way toward it.
     */
    private static final double SPEED_ALPHA = 0.35D;
    /**
     * Blocks per chunk side, used to turn the block center and block radius into chunk units.
     */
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
    private final long totalChunks;
    private final SpiralChunkIterator iterator;
    /**
     * Results for indices past the checkpoint, keyed by raw spiral index, held until every earlier
     * index has finished.
     */
    private final NavigableMap<Long, RawResult> finalizedRawResults = new TreeMap<>();
    /**
     * In-flight requests keyed by chunk key; their count is checked against currentConcurrency,
     * and a second request for the same key replaces the first entry.
     */
    private final Map<Long, PendingRequest> pendingRequests = new HashMap<>();
    private final long createdAtMillis;

    private long processedChunks;
    private long failedChunks;
    /**
     * Progress over the unbroken finished prefix of spiral indices; snapshotForStorage persists
     * these three rather than the live counters.
     */
    private long checkpointProcessedChunks;
    private long checkpointFailedChunks;
    private long checkpointIteratorIndex;
    private ChunkTaskStatus status;
    private long startedAtMillis;
    private long elapsedMillis;
    /**
     * Start of the current RUNNING stretch, or 0 when none is open; accumulateElapsed folds it
     * into elapsedMillis.
     */
    private long runningSinceMillis;
    /**
     * Results recorded since markSaved last ran, compared with saveEveryChunks in shouldSave.
     */
    private long completedSinceLastSave;
    private long lastSaveMillis;
    private long lastProgressLogMillis;
    /**
     * Time and completed count at the last speed sample, which refreshSpeed uses as the baseline
     * for the next one.
     */
    private long lastSpeedSampleMillis;
    private long lastSpeedSampleCompleted;
    private double currentSpeed;
    private double averageSpeed;
    private double averageChunkMillis;
    private int currentConcurrency;
    /**
     * Failures since drainRecentErrors last ran.
     */
    private long recentErrors;

    /**
     * Creates a fresh READY task with zero progress, deriving the total chunk count from shape and
     * radius.
     */
    public ChunkTask(
            String name,
            String worldName,
            UUID worldUuid,
            long worldSeed,
            int centerX,
            int centerZ,
            int radius,
            ChunkShape shape,
            int initialConcurrency,
            long createdAtMillis
    ) {
        this(
                name,
                worldName,
                worldUuid,
                worldSeed,
                centerX,
                centerZ,
                radius,
                shape,
                countChunks(shape, radius),
                0L,
                0L,
                0L,
                ChunkTaskStatus.READY,
                0L,
                0L,
                0.0D,
                0.0D,
                initialConcurrency,
                createdAtMillis
        );
    }

    /**
     * Restores a task from stored values. Negative counters, times and speeds are clamped to zero,
     * and concurrency is clamped to at least one. Live and checkpoint counters both start from the
     * stored counts.
     */
    public ChunkTask(
            String name,
            String worldName,
            UUID worldUuid,
            long worldSeed,
            int centerX,
            int centerZ,
            int radius,
            ChunkShape shape,
            long totalChunks,
            long processedChunks,
            long failedChunks,
            long iteratorIndex,
            ChunkTaskStatus status,
            long startedAtMillis,
            long elapsedMillis,
            double currentSpeed,
            double averageSpeed,
            int currentConcurrency,
            long createdAtMillis
    ) {
        this.name = name;
        this.worldName = worldName;
        this.worldUuid = worldUuid;
        this.worldSeed = worldSeed;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1, not 0.
        this.centerChunkX = Math.floorDiv(centerX, CHUNK_SIZE);
        this.centerChunkZ = Math.floorDiv(centerZ, CHUNK_SIZE);
        this.chunkRadius = blockRadiusToChunkRadius(radius);
        this.shape = shape;
        this.totalChunks = totalChunks;
        this.processedChunks = Math.max(0L, processedChunks);
        this.failedChunks = Math.max(0L, failedChunks);
        this.checkpointProcessedChunks = this.processedChunks;
        this.checkpointFailedChunks = this.failedChunks;
        // The stored index becomes both the iterator's next index and its checkpoint, so handing
        // out resumes at the first unfinished position.
        this.checkpointIteratorIndex = Math.max(0L, iteratorIndex);
        this.status = status;
        this.startedAtMillis = Math.max(0L, startedAtMillis);
        this.elapsedMillis = Math.max(0L, elapsedMillis);
        this.currentSpeed = Math.max(0.0D, currentSpeed);
        this.averageSpeed = Math.max(0.0D, averageSpeed);
        this.currentConcurrency = Math.max(1, currentConcurrency);
        // A non-positive creation time is replaced by the current time.
        this.createdAtMillis = createdAtMillis > 0 ? createdAtMillis : System.currentTimeMillis();
        this.iterator = new SpiralChunkIterator(
                centerChunkX,
                centerChunkZ,
                chunkRadius,
                shape,
                checkpointIteratorIndex,
                checkpointIteratorIndex,
                this::recordSkippedIndex
        );
        // A task restored as RUNNING opens a new running stretch now, because the stored elapsed
        // time already covers earlier ones.
        if (status == ChunkTaskStatus.RUNNING) {
            this.runningSinceMillis = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        this.lastSaveMillis = now;
        this.lastProgressLogMillis = now;
        this.lastSpeedSampleMillis = now;
        // Sets the speed baseline to the restored count, so restored progress is not read as a
        // burst of speed.
        this.lastSpeedSampleCompleted = completedChunks();
    }

    public static long countChunks(ChunkShape shape, int radiusBlocks) {
        return shape.countChunks(blockRadiusToChunkRadius(radiusBlocks));
    }

    /**
     * Rounds up to whole chunks: 100 blocks gives ceilDiv(100, 16) = 7, and a radius of 0 or less
     * gives 0.
     */
    public static int blockRadiusToChunkRadius(int radiusBlocks) {
        if (radiusBlocks <= 0) {
            return 0;
        }
        return Math.ceilDiv(radiusBlocks, CHUNK_SIZE);
    }

    /**
     * Unlike pollNextChunk, this ignores the concurrency limit and records no pending request;
     * markRequestStarted does the recording.
     */
    public synchronized Optional<ChunkCoordinate> nextChunk() {
        if (status != ChunkTaskStatus.RUNNING) {
            return Optional.empty();
        }
        return iterator.next();
    }

    /**
     * Returns a coordinate only when RUNNING and a slot is free, and registers it as pending. It
     * also returns empty once the iterator runs out.
     */
    public synchronized Optional<ChunkCoordinate> pollNextChunk(long startedNanos) {
        if (status != ChunkTaskStatus.RUNNING || pendingRequests.size() >= currentConcurrency) {
            return Optional.empty();
        }

        Optional<ChunkCoordinate> coordinate = iterator.next();
        // iterator.next may report skipped positions through recordSkippedIndex before returning,
        // so the checkpoint can advance during this call.
        coordinate.ifPresent(coord -> pendingRequests.put(coord.key(), new PendingRequest(coord.iteratorIndex(), startedNanos)));
        return coordinate;
    }

    public synchronized void markRequestStarted(ChunkCoordinate coordinate, long startedNanos) {
        pendingRequests.put(coordinate.key(), new PendingRequest(coordinate.iteratorIndex(), startedNanos));
    }

    /**
     * The pending entry is removed even for a terminal task, which keeps the slot count right.
     * Once the task is terminal it returns false and counts nothing.
     */
    public synchronized boolean recordResult(ChunkCoordinate coordinate, boolean success, long durationNanos) {
        pendingRequests.remove(coordinate.key());
        if (status.isTerminal()) {
            return false;
        }
        if (success) {
            this.processedChunks++;
        } else {
            this.failedChunks++;
            this.recentErrors++;
        }
        this.completedSinceLastSave++;
        recordChunkDuration(durationNanos);
        // The live counters are already updated; the checkpoint counters move only when this index
        // closes the gap at the checkpoint.
        finishRawIndex(coordinate.iteratorIndex(), success ? RawResult.SUCCESS : RawResult.FAILED);
        return true;
    }

    /**
     * A terminal task cannot restart. startedAtMillis is set only once, and runningSinceMillis
     * only when no stretch is open, so repeated calls keep the current stretch.
     */
    public synchronized void markRunning(long nowMillis) {
        if (status.isTerminal()) {
            return;
        }
        if (this.startedAtMillis == 0L) {
            this.startedAtMillis = nowMillis;
        }
        if (this.runningSinceMillis == 0L) {
            this.runningSinceMillis = nowMillis;
        }
        this.status = ChunkTaskStatus.RUNNING;
    }

    /**
     * Banks elapsed time if running; any non-terminal state, including READY and AUTO_PAUSED,
     * becomes PAUSED.
     */
    public synchronized void markPaused(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        if (!status.isTerminal()) {
            this.status = ChunkTaskStatus.PAUSED;
        }
    }

    /**
     * Only a RUNNING task becomes AUTO_PAUSED, so a manual pause or READY state is left alone.
     */
    public synchronized void markAutoPaused(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
            this.status = ChunkTaskStatus.AUTO_PAUSED;
        }
    }

    /**
     * This and the next two transitions return false when already terminal, so the first terminal
     * state reached is kept.
     */
    public synchronized boolean markCompleted(long nowMillis) {
        if (status.isTerminal()) {
            return false;
        }
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        this.status = ChunkTaskStatus.COMPLETED;
        return true;
    }

    public synchronized boolean markCancelled(long nowMillis) {
        if (status.isTerminal()) {
            return false;
        }
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        this.status = ChunkTaskStatus.CANCELLED;
        return true;
    }

    public synchronized boolean markFailed(long nowMillis) {
        if (status.isTerminal()) {
            return false;
        }
        if (status == ChunkTaskStatus.RUNNING) {
            accumulateElapsed(nowMillis);
        }
        this.status = ChunkTaskStatus.FAILED;
        return true;
    }

    /**
     * A save is due when either limit is reached: for example 500 results against saveEveryChunks
     * of 500, or saveEveryMillis passed since markSaved.
     */
    public synchronized boolean shouldSave(long nowMillis, long saveEveryChunks, long saveEveryMillis) {
        return completedSinceLastSave >= saveEveryChunks || nowMillis - lastSaveMillis >= saveEveryMillis;
    }

    public synchronized void markSaved(long nowMillis) {
        this.completedSinceLastSave = 0L;
        this.lastSaveMillis = nowMillis;
    }

    public synchronized boolean shouldLogProgress(long nowMillis, long intervalMillis) {
        return nowMillis - lastProgressLogMillis >= intervalMillis;
    }

    public synchronized void markProgressLogged(long nowMillis) {
        refreshSpeed(nowMillis);
        this.lastProgressLogMillis = nowMillis;
    }

    /**
     * Sample equals completed results divided by seconds since the last sample. With 30 chunks in
     * 2000 ms the sample is 15/s, and a currentSpeed of 10 becomes 10 + (15 - 10) * 0.35 = 11.75.
     * A speed of zero is replaced by the sample outright. If no time has passed, nothing changes
     * and the baseline stays put.
     */
    public synchronized void refreshSpeed(long nowMillis) {
        long completed = completedChunks();
        long deltaCompleted = completed - lastSpeedSampleCompleted;
        long deltaMillis = nowMillis - lastSpeedSampleMillis;
        if (deltaMillis > 0) {
            double sample = deltaCompleted / (deltaMillis / 1000.0D);
            this.currentSpeed = currentSpeed <= 0 ? sample : currentSpeed + (sample - currentSpeed) * SPEED_ALPHA;
            long elapsed = elapsedMillis(nowMillis);
            // Divides by running time only, so paused periods lower neither average.
            this.averageSpeed = elapsed > 0 ? completed / (elapsed / 1000.0D) : 0.0D;
            this.lastSpeedSampleCompleted = completed;
            this.lastSpeedSampleMillis = nowMillis;
        }
    }

    /**
     * Uses the checkpoint counters and index, so a reload never skips an unfinished chunk. Chunks
     * finished past the checkpoint are handed out again after reload. Speed and ETA still come
     * from the live counters.
     */
    public synchronized ChunkTaskSnapshot snapshotForStorage(long nowMillis) {
        double average = averageSpeed(nowMillis);
        return new ChunkTaskSnapshot(
                name,
                worldName,
                worldUuid,
                worldSeed,
                centerX,
                centerZ,
                radius,
                shape,
                totalChunks,
                checkpointProcessedChunks,
                checkpointFailedChunks,
                checkpointIteratorIndex,
                status,
                createdAtMillis,
                startedAtMillis,
                elapsedMillis(nowMillis),
                currentSpeed,
                average,
                estimatedRemainingMillis(average),
                currentConcurrency
        );
    }

    /**
     * Uses live counters and the iterator's next index, which includes positions handed out but
     * not yet finished.
     */
    public synchronized ChunkTaskSnapshot snapshot(long nowMillis) {
        double average = averageSpeed(nowMillis);
        return new ChunkTaskSnapshot(
                name,
                worldName,
                worldUuid,
                worldSeed,
                centerX,
                centerZ,
                radius,
                shape,
                totalChunks,
                processedChunks,
                failedChunks,
                iterator.nextIndex(),
                status,
                createdAtMillis,
                startedAtMillis,
                elapsedMillis(nowMillis),
                currentSpeed,
                average,
                estimatedRemainingMillis(average),
                currentConcurrency
        );
    }

    /**
     * Done only when results cover totalChunks and no request is still in flight.
     */
    public synchronized boolean isGenerationComplete() {
        return completedChunks() >= totalChunks && pendingRequests.isEmpty();
    }

    public synchronized boolean canPumpMore() {
        return status == ChunkTaskStatus.RUNNING && pendingRequests.size() < currentConcurrency;
    }

    /**
     * Clamped at 0 when concurrency has been lowered below the number already pending.
     */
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
     * Age in milliseconds of the oldest pending request, measured on the caller's nanosecond
     * clock; 0 when nothing is pending.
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

    /**
     * Returns the count and resets it, capping the return value at Integer.MAX_VALUE.
     */
    public synchronized int drainRecentErrors() {
        long errors = recentErrors;
        recentErrors = 0L;
        return errors > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) errors;
    }

    public synchronized void setCurrentConcurrency(int currentConcurrency) {
        this.currentConcurrency = Math.max(1, currentConcurrency);
    }

    /**
     * A task that was RUNNING or AUTO_PAUSED goes back to READY with no open stretch. Manual
     * pauses and terminal states are kept.
     */
    public synchronized void restoreAutoResumeState() {
        if (status == ChunkTaskStatus.RUNNING || status == ChunkTaskStatus.AUTO_PAUSED) {
            this.status = ChunkTaskStatus.READY;
            this.runningSinceMillis = 0L;
        }
    }

    /**
     * The iterator calls this for positions the shape rejects, so they count toward the checkpoint
     * without a request.
     */
    private void recordSkippedIndex(long rawIndex) {
        finishRawIndex(rawIndex, RawResult.SKIPPED);
    }

    // Advances the persisted checkpoint only over a contiguous run of finished indices;
    // results that arrive out of order are held until the gap before them is closed.
    private void finishRawIndex(long rawIndex, RawResult result) {
        // Indices below the checkpoint were already applied; ignoring them prevents double
        // counting.
        if (rawIndex < checkpointIteratorIndex) {
            return;
        }
        // Example: with the checkpoint at 5 and results for 7 and 6 held, a result for 5 applies
        // 5, then pulls 6 and 7 from the map, leaving the checkpoint at 8.
        if (rawIndex == checkpointIteratorIndex) {
            applyRawResult(result);
            checkpointIteratorIndex++;
            RawResult next;
            while ((next = finalizedRawResults.remove(checkpointIteratorIndex)) != null) {
                applyRawResult(next);
                checkpointIteratorIndex++;
            }
            // Keeps the iterator's checkpoint in step with this task's.
            iterator.setCheckpointIndex(checkpointIteratorIndex);
            return;
        }
        finalizedRawResults.put(rawIndex, result);
    }

    /**
     * SKIPPED advances the checkpoint index but neither counter.
     */
    private void applyRawResult(RawResult result) {
        if (result == RawResult.SUCCESS) {
            checkpointProcessedChunks++;
        } else if (result == RawResult.FAILED) {
            checkpointFailedChunks++;
        }
    }

    /**
     * Example: an average of 40 ms and a 50 ms sample give 40 + (50 - 40) * 0.2 = 42 ms. The first
     * sample replaces a zero average outright.
     */
    private void recordChunkDuration(long durationNanos) {
        double millis = durationNanos / 1_000_000.0D;
        this.averageChunkMillis = averageChunkMillis <= 0 ? millis : averageChunkMillis + (millis - averageChunkMillis) * CHUNK_TIME_ALPHA;
    }

    /**
     * Adds the open running stretch to elapsedMillis and closes it; does nothing when no stretch
     * is open.
     */
    private void accumulateElapsed(long nowMillis) {
        if (runningSinceMillis > 0) {
            this.elapsedMillis += Math.max(0L, nowMillis - runningSinceMillis);
            this.runningSinceMillis = 0L;
        }
    }

    private long completedChunks() {
        return processedChunks + failedChunks;
    }

    /**
     * Falls back to the stored averageSpeed when elapsed running time is zero.
     */
    private double averageSpeed(long nowMillis) {
        long elapsed = elapsedMillis(nowMillis);
        return elapsed > 0 ? completedChunks() / (elapsed / 1000.0D) : averageSpeed;
    }

    /**
     * Returns -1 when no speed is known. Example: 1000 chunks left at 20 chunks/s gives 50000 ms.
     */
    private long estimatedRemainingMillis(double average) {
        if (average <= 0.0D) {
            return -1L;
        }
        long remaining = Math.max(0L, totalChunks - completedChunks());
        return Math.round((remaining / average) * 1000.0D);
    }

    /**
     * Counts the open stretch only while RUNNING.
     */
    public synchronized long elapsedMillis(long nowMillis) {
        if (status == ChunkTaskStatus.RUNNING && runningSinceMillis > 0) {
            return elapsedMillis + Math.max(0L, nowMillis - runningSinceMillis);
        }
        return elapsedMillis;
    }

    public String name() {
        return name;
    }

    /**
     * Uses the root locale, so the result does not depend on the default locale.
     */
    public String normalizedName() {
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
     * Outcome of one raw spiral index, used only for checkpoint accounting.
     */
    private enum RawResult {
        SKIPPED,
        SUCCESS,
        FAILED
    }

    /**
     * startedNanos is the value oldestPendingWaitMillis reads.
     */
    private record PendingRequest(long rawIndex, long startedNanos) {
    }
}
