/*
 * Tests ChunkTask on its own: how the stored checkpoint moves only over results that arrive in
 * order, how a restored task carries on from its counters, and how results are handled after the
 * task has reached a final state. Coordinates come from pollNextChunk and go back through
 * recordResult, and snapshotForStorage shows the stored view while snapshot shows the live one.
 */
package org.bralevan.axochunks.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChunkTaskTest {
    private static final UUID WORLD = UUID.randomUUID();

    @Test
    void checkpointMovesOnlyOverContiguousResults() {
        // A 16-block square is 9 chunks; the task is marked running before any chunk is polled.
        ChunkTask task = new ChunkTask("t", "world", WORLD, 1L, 0, 0, 16, ChunkShape.SQUARE, 9, 1L);
        task.markRunning(1L);
        ChunkCoordinate first = task.pollNextChunk(0L).orElseThrow();
        ChunkCoordinate second = task.pollNextChunk(0L).orElseThrow();
        ChunkCoordinate third = task.pollNextChunk(0L).orElseThrow();

        // Results arrive as third (success) and then second (failure), with first still pending.
        task.recordResult(third, true, 1L);
        task.recordResult(second, false, 1L);
        ChunkTaskSnapshot stored = task.snapshotForStorage(2L);
        // The stored checkpoint stays at 0 with no counts because first has not reported, while
        // the live snapshot already counts third's success.
        assertEquals(0L, stored.iteratorIndex());
        assertEquals(0L, stored.processedChunks() + stored.failedChunks());
        assertEquals(1L, task.snapshot(2L).processedChunks());

        task.recordResult(first, true, 1L);
        stored = task.snapshotForStorage(3L);
        // Once first arrives, all three results are contiguous: index 3, 2 processed, 1 failed.
        assertEquals(3L, stored.iteratorIndex());
        assertEquals(2L, stored.processedChunks());
        assertEquals(1L, stored.failedChunks());
    }

    @Test
    void restoredTaskGoesOnFromItsCheckpointWithItsCounters() {
        // The expectations below fit a task restored with 2 processed, 1 failed and checkpoint 3.
        ChunkTask task = new ChunkTask("t", "world", WORLD, 1L, 0, 0, 16, ChunkShape.SQUARE, 9L, 2L, 1L, 3L,
                ChunkTaskStatus.RUNNING, 1L, 500L, 0.0D, 0.0D, 4, 1L);

        ChunkCoordinate next = task.pollNextChunk(0L).orElseThrow();
        // Polling starts again at the saved index 3, not at 0.
        assertEquals(3L, next.iteratorIndex());
        task.recordResult(next, true, 1L);
        ChunkTaskSnapshot stored = task.snapshotForStorage(2L);
        assertEquals(3L, stored.processedChunks());
        assertEquals(1L, stored.failedChunks());
        assertEquals(4L, stored.iteratorIndex());
    }

    @Test
    void terminalTaskRefusesLaterResultsButFreesTheirSlot() {
        ChunkTask task = new ChunkTask("t", "world", WORLD, 1L, 0, 0, 16, ChunkShape.SQUARE, 1, 1L);
        task.markRunning(1L);
        ChunkCoordinate coordinate = task.pollNextChunk(0L).orElseThrow();
        // The task is cancelled while one request is still in flight.
        task.markCancelled(2L);

        // The late result is rejected and not counted, but the pending slot is still freed.
        assertFalse(task.recordResult(coordinate, true, 1L));
        assertEquals(0L, task.processedChunks());
        assertEquals(0, task.pendingRequests());
        // A cancelled task cannot be marked completed and stays CANCELLED.
        assertFalse(task.markCompleted(3L));
        assertEquals(ChunkTaskStatus.CANCELLED, task.status());
    }
}
