/*
 * Defines square and circular chunk areas around a center, with membership tests, exact chunk
 * counts and case-insensitive parsing.
 */
package org.bralevan.axochunks.generation;

import java.util.Locale;
import java.util.Optional;

public enum ChunkShape {
    SQUARE,
    CIRCLE;

    public boolean contains(int offsetX, int offsetZ, int radius) {
        return switch (this) {
            // Radius 1 gives a 3 by 3 block of chunks.
            case SQUARE -> Math.abs(offsetX) <= radius && Math.abs(offsetZ) <= radius;
            // The long arithmetic keeps large offsets from overflowing int when squared.
            case CIRCLE -> ((long) offsetX * offsetX) + ((long) offsetZ * offsetZ) <= ((long) radius * radius);
        };
    }

    public long countChunks(int radius) {
        if (radius < 0) {
            return 0L;
        }
        if (this == SQUARE) {
            // For example, radius 2 gives side 5 and 25 chunks.
            long side = radius * 2L + 1L;
            return side * side;
        }

        // Sums the column heights of the circle for each x offset.
        long radiusSquared = (long) radius * radius;
        long count = 0L;
        for (int x = -radius; x <= radius; x++) {
            long remaining = radiusSquared - ((long) x * x);
            // Radius 1: x=-1 gives maxZ 0 (1 chunk), x=0 gives 3 and x=1 gives 1, for a total of
            // 5.
            int maxZ = (int) Math.floor(Math.sqrt(remaining));
            count += (maxZ * 2L) + 1L;
        }
        return count;
    }

    public static Optional<ChunkShape> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            // Upper-cased in Locale.ROOT, so "circle" matches CIRCLE; an unknown name gives an
            // empty result.
            return Optional.of(valueOf(value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
