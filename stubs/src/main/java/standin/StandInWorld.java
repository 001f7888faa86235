// Stand-in server part: a world with no terrain. A chunk request marks the chunk generated and
// loaded; the world's UUID and seed are kept in uid.properties in its own folder.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandInWorld implements World {
    /**
     * The last chunk inside the 30,000,000-block world limit.
     */
    private static final int MAX_CHUNK = 1_875_000;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final long seed;
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    private StandInWorld(StandInServer server, String name, UUID uid, long seed) {
        this.server = server;
        this.name = name;
        this.uid = uid;
        this.seed = seed;
    }

    /**
     * Reads the world's identity, or makes a new one where its file is missing.
     */
    static StandInWorld open(StandInServer server, Path folder) throws IOException {
        Path file = folder.resolve("uid.properties");
        Properties identity = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                identity.load(reader);
            }
        } else {
            identity.setProperty("uuid", UUID.randomUUID().toString());
            identity.setProperty("seed", Long.toString(new Random().nextLong()));
            Files.createDirectories(folder);
            try (Writer writer = Files.newBufferedWriter(file)) {
                identity.store(writer, null);
            }
        }
        return new StandInWorld(server, folder.getFileName().toString(),
                UUID.fromString(identity.getProperty("uuid")), Long.parseLong(identity.getProperty("seed")));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    /**
     * The gen and urgent flags are ignored, so every request inside the limit marks the chunk
     * generated and loaded, whereas Paper completes with null when gen is false and the chunk was
     * never generated.
     */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen, boolean urgent) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.getGlobalRegionScheduler().run(null, ignored -> {
            if (Math.abs(x) > MAX_CHUNK || Math.abs(z) > MAX_CHUNK) {
                future.completeExceptionally(new IllegalArgumentException("Chunk outside the world: " + x + "," + z));
                return;
            }
            generated.add(key(x, z));
            loaded.add(key(x, z));
            future.complete(new LoadedChunk(x, z));
        });
        return future;
    }

    @Override
    public boolean isChunkGenerated(int x, int z) {
        return generated.contains(key(x, z));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(key(x, z));
    }

    /**
     * Counts each player in this world within ten chunks on both axes, not the players a chunk was
     * actually sent to, as Paper does.
     */
    @Override
    public Collection<Player> getPlayersSeeingChunk(int x, int z) {
        List<Player> seeing = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this
                    && Math.abs(Math.floorDiv(player.getLocation().getBlockX(), 16) - x) <= StandInServer.VIEW_DISTANCE
                    && Math.abs(Math.floorDiv(player.getLocation().getBlockZ(), 16) - z) <= StandInServer.VIEW_DISTANCE) {
                seeing.add(player);
            }
        }
        return seeing;
    }

    /**
     * Always false, even where a plugin has force-loaded the chunk.
     */
    @Override
    public boolean isChunkForceLoaded(int x, int z) {
        return false;
    }

    @Override
    public Collection<Plugin> getPluginChunkTickets(int x, int z) {
        return List.of();
    }

    @Override
    public boolean unloadChunkRequest(int x, int z) {
        return loaded.remove(key(x, z));
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private record LoadedChunk(int x, int z) implements Chunk {
    }
}
