// Stand-in for Paper's API: only the members the plug-in calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface Server {
    World getWorld(UUID uid);

    World getWorld(String name);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    double[] getTPS();

    double getAverageTickTime();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();
}
