/*
 * Immutable copy of a task's state at one moment. ChunkTask builds it from checkpoint values for
 * storage and from live values for display, with -1 as the remaining-time value when no estimate
 * exists.
 */
package org.bralevan.axochunks.generation;

import java.util.UUID;

public record ChunkTaskSnapshot(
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
        long createdAtMillis,
        long startedAtMillis,
        long elapsedMillis,
        double currentSpeed,
        double averageSpeed,
        long estimatedRemainingMillis,
        int currentConcurrency
) {
}
