/*
 * Lifecycle states of a task; COMPLETED, CANCELLED and FAILED are terminal, and ChunkTask refuses
 * further transitions from them.
 */
package org.bralevan.axochunks.generation;

public enum ChunkTaskStatus {
    READY,
    RUNNING,
    PAUSED,
    AUTO_PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED;

    public boolean isTerminal() {
        return this == COMPLETED || this == CANCELLED || this == FAILED;
    }

    public boolean isIncomplete() {
        return !isTerminal();
    }
}
