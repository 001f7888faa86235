package org.bralevan.axochunks.generation;

/**
 * A chunk position in chunk coordinates, with the raw iterator index that produced it.
 */
public record ChunkCoordinate(int x, int z, long iteratorIndex) {
    /**
     * Packs x into the high and z into the low 32 bits, so one chunk always has one key.
     */
    public long key() {
        // The mask stops a negative z from sign-extending over x's bits: x 1 and z -1 give
        // 0x00000001_FFFFFFFF, not -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
