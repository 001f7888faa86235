/*
 * Handle returned by each scheduling call; its one method cancels that task.
 */
package org.bralevan.axochunks.platform;

@FunctionalInterface
public interface ScheduledHandle {
    void cancel();
}
