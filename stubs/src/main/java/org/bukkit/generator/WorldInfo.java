// Stand-in for Paper's API: only the members the plug-in calls.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    long getSeed();
}
