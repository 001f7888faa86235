package org.bralevan.axochunks.platform;

import org.bukkit.plugin.Plugin;

/**
 * Picks the scheduler adapter for the running server.
 */
public final class SchedulerFactory {
    private static final String FOLIA_SERVER_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    private SchedulerFactory() {
    }

    /**
     * Paper and Folia both serve the region, global and async schedulers, so one adapter fits
     * both; only Folia has the regionised server class.
     */
    public static SchedulerAdapter create(Plugin plugin) {
        return new ServerSchedulerAdapter(plugin, isFolia());
    }

    private static boolean isFolia() {
        try {
            // Only whether the class can be found matters; the loaded class is not used.
            Class.forName(FOLIA_SERVER_CLASS);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
