// Stand-in for Paper's API: only the members the plug-in calls, and isChunkGenerated for tests.
package org.bukkit;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;

public interface World extends WorldInfo {
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen, boolean urgent);

    boolean isChunkGenerated(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Collection<Player> getPlayersSeeingChunk(int x, int z);

    boolean isChunkForceLoaded(int x, int z);

    Collection<Plugin> getPluginChunkTickets(int x, int z);

    boolean unloadChunkRequest(int x, int z);
}
