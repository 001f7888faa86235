/*
 * Checks the spiral walk of chunks around a centre for every chunk shape, and the conversion from
 * a block radius to a chunk radius that a ChunkTask uses. The first test drains a
 * SpiralChunkIterator until it returns an empty Optional. It records each chunk that is handed out
 * and collects every skipped key through the callback. The second test polls the first chunk of a
 * task whose centre has negative block coordinates.
 */
package org.bralevan.axochunks.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SpiralChunkIteratorTest {
    @Test
    void squareAndCircleHandOutEachChunkOnceNearestRingsFirst() {
        for (ChunkShape shape : ChunkShape.values()) {
            int radius = 6;
            List<Long> skipped = new ArrayList<>();
            // The centre is chunk (-3, -5) with radius 6. Keys the iterator skips go to the list
            // through the callback.
            SpiralChunkIterator iterator = new SpiralChunkIterator(-3, -5, radius, shape, 0L, 0L, skipped::add);
            Set<Long> seen = new HashSet<>();
            int previousRing = 0;
            long count = 0;
            for (Optional<ChunkCoordinate> next = iterator.next(); next.isPresent(); next = iterator.next()) {
                ChunkCoordinate coordinate = next.get();
                // Offsets are taken from the centre, so chunk (-1, -9) gives dx 2 and dz -4.
                int dx = coordinate.x() + 3;
                int dz = coordinate.z() + 5;
                assertTrue(shape.contains(dx, dz, radius));
                assertTrue(seen.add(coordinate.key()), "repetido: " + coordinate);
                // The ring is the larger absolute offset, so (2, -4) lies on ring 4, and rings
                // must never shrink as the walk goes on.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                assertTrue(ring >= previousRing);
                previousRing = ring;
                count++;
            }
            assertEquals(shape.countChunks(radius), count);
            // With radius 6 the bounding square is 13 by 13, so 169 chunks. For every shape, the
            // emitted chunks plus the skipped ones must fill that square.
            assertEquals(13L * 13L, count + skipped.size());
        }
    }

    @Test
    void blockRadiusRoundsUpToChunksAndNegativeCentresFloor() {
        // The expected values are 0 for a negative radius or zero, 1 for 16 blocks and 2 for 17
        // blocks, so a partial chunk counts as a whole one.
        assertEquals(0, ChunkTask.blockRadiusToChunkRadius(-5));
        assertEquals(0, ChunkTask.blockRadiusToChunkRadius(0));
        assertEquals(1, ChunkTask.blockRadiusToChunkRadius(16));
        assertEquals(2, ChunkTask.blockRadiusToChunkRadius(17));
        // A radius of 17 blocks becomes 2 chunks, which gives a 5 by 5 square of 25.
        assertEquals(25L, ChunkTask.countChunks(ChunkShape.SQUARE, 17));

        ChunkTask task = new ChunkTask("t", "world", UUID.randomUUID(), 1L, -1, -17, 0, ChunkShape.SQUARE, 1, 1L);
        task.markRunning(1L);
        // Block centre (-1, -17) floors to chunk (-1, -2), because -1/16 and -17/16 both round
        // down.
        assertEquals(new ChunkCoordinate(-1, -2, 0L), task.pollNextChunk(0L).orElseThrow());
    }
}
