/*
 * Pairs a success flag with a message, and the two factories fix the flag.
 */
package org.bralevan.axochunks.generation;

public record TaskOperationResult(boolean success, String message) {
    public static TaskOperationResult success(String message) {
        return new TaskOperationResult(true, message);
    }

    public static TaskOperationResult failure(String message) {
        return new TaskOperationResult(false, message);
    }
}
