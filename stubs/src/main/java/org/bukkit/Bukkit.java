// Stand-in for Paper's API: only the members the plug-in calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Unlike Bukkit, which refuses to replace a server once one is set, this stub overwrites it on
     * every call.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }
}
