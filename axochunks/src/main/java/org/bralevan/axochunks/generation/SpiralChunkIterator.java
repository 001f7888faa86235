/*
 * Walks a square spiral outward from a center chunk, one raw index at a time, and returns only
 * positions the shape accepts. Each rejected position is passed to the consumer, so the owner can
 * count it as finished. The walk covers the square of side 2r+1 around the center and can resume
 * from any saved index. The checkpoint index is only stored here and does not affect iteration.
 */
package org.bralevan.axochunks.generation;

import java.util.Optional;
import java.util.function.LongConsumer;

public final class SpiralChunkIterator implements ChunkIterator {
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final ChunkShape shape;
    private final long maxRawPositions;
    private final LongConsumer skippedIndexConsumer;

    private long nextIndex;
    private long checkpointIndex;

    public SpiralChunkIterator(
            int centerX,
            int centerZ,
            int radius,
            ChunkShape shape,
            long nextIndex,
            long checkpointIndex,
            LongConsumer skippedIndexConsumer
    ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.shape = shape;
        // Radius 2 gives a side of 5 and 25 raw positions; long arithmetic keeps large radii from
        // overflowing int.
        long side = radius * 2L + 1L;
        this.maxRawPositions = side * side;
        this.nextIndex = Math.max(0L, nextIndex);
        this.checkpointIndex = Math.max(0L, checkpointIndex);
        this.skippedIndexConsumer = skippedIndexConsumer;
    }

    /**
     * Steps past rejected positions, reporting each one, and returns the first accepted position
     * with its raw index. Once all raw positions are used, this and later calls return empty.
     */
    @Override
    public Optional<ChunkCoordinate> next() {
        while (nextIndex < maxRawPositions) {
            long rawIndex = nextIndex++;
            RelativePosition position = relativeAt(rawIndex);
            if (shape.contains(position.x(), position.z(), radius)) {
                return Optional.of(new ChunkCoordinate(centerX + position.x(), centerZ + position.z(), rawIndex));
            }
            skippedIndexConsumer.accept(rawIndex);
        }
        return Optional.empty();
    }

    @Override
    public long nextIndex() {
        return nextIndex;
    }

    @Override
    public long checkpointIndex() {
        return checkpointIndex;
    }

    public void setCheckpointIndex(long checkpointIndex) {
        this.checkpointIndex = checkpointIndex;
    }

    public boolean exhausted() {
        return nextIndex >= maxRawPositions;
    }

    public long maxRawPositions() {
        return maxRawPositions;
    }

    // Maps a linear index to its offset on a square spiral around the center;
    // each ring walks its four sides in turn.
    static RelativePosition relativeAt(long index) {
        if (index == 0) {
            return new RelativePosition(0, 0);
        }

        // Ring r ends at index (2r+1)^2 - 1. Trace for index 9: sqrt(10) is about 3.16, (3.16 - 1)
        // / 2 is about 1.08, and rounding up gives ring 2. Ring 2 starts at 3^2 = 9, so the offset
        // is 0 and the position is (2, -2).
        long ring = (long) Math.ceil((Math.sqrt(index + 1.0D) - 1.0D) / 2.0D);
        long side = ring * 2L;
        long ringStart = (2L * ring - 1L) * (2L * ring - 1L);
        long offset = index - ringStart;

        // Each side of ring r holds 2r positions, so offset minus 2r moves on to the next side.
        if (offset < side) {
            return new RelativePosition((int) (ring - offset), (int) -ring);
        }
        offset -= side;
        if (offset < side) {
            return new RelativePosition((int) -ring, (int) (-ring + offset));
        }
        offset -= side;
        if (offset < side) {
            return new RelativePosition((int) (-ring + offset), (int) ring);
        }
        offset -= side;
        return new RelativePosition((int) ring, (int) (ring - offset));
    }

    record RelativePosition(int x, int z) {
    }
}
