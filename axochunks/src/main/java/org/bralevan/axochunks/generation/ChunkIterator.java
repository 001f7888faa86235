/*
 * Yields chunk coordinates in order and reports next and checkpoint indices.
 */
package org.bralevan.axochunks.generation;

import java.util.Optional;

public interface ChunkIterator {
    Optional<ChunkCoordinate> next();

    long nextIndex();

    long checkpointIndex();
}
