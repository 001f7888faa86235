// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);
}
