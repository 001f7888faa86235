// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    /**
     * Returns nothing here; Paper's cancel returns a CancelledState.
     */
    void cancel();
}
