// Stand-in for the Paper server: the worlds world, world_nether and world_the_end with no terrain,
// one main thread ticking 20 times a second, an async pool, the plug-in whose plugin.yml is on the
// class path, and a console that runs each line of standard input. No network and no clients.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInServer implements Server {
    static final int VIEW_DISTANCE = 10;
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * TPS and MSPT are measured over this many recent ticks.
     */
    private static final int MEASURED_TICKS = 20;

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final MainThreadScheduler mainThread = new MainThreadScheduler();
    private final AsyncPool async = new AsyncPool();
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();
    private final long[] tickStarts = new long[MEASURED_TICKS];
    private final long[] tickDurations = new long[MEASURED_TICKS];
    private long ticks;
    private JavaPlugin plugin;
    private volatile boolean stopRequested;

    /**
     * Starts the server in the folder given, or ./server, and runs the console until stop or the
     * end of input.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(Path.of(args.length > 0 ? args[0] : "server"));
        ConsoleSender console = new ConsoleSender();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
                    String command = line;
                    if (!command.isBlank()) {
                        server.mainThread.run(null, ignored -> server.dispatch(console, command));
                    }
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            server.mainThread.run(null, ignored -> server.stopRequested = true);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done. Type \"axochunks help\", or \"stop\" to end.");
        while (!server.stopRequested) {
            server.tick();
        }
        server.stop();
    }

    /**
     * Opens the worlds in the folder, loads and enables the plug-in, then fires the COMMANDS event.
     */
    public static StandInServer start(Path folder) throws Exception {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            server.worlds.put(name, StandInWorld.open(server, folder.resolve(name)));
        }
        List<Consumer<ReloadableRegistrarEvent<Commands>>> commandHandlers = new ArrayList<>();
        // Only handlers for the COMMANDS event are kept and any other lifecycle event type is
        // silently dropped, unlike Paper, which runs handlers for all of its lifecycle events.
        server.plugin = JavaPluginLoader.load(folder.resolve("plugins").toFile(), new LifecycleEventManager<Plugin>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> handler) {
                if (eventType == LifecycleEvents.COMMANDS) {
                    commandHandlers.add(event -> handler.run((E) event));
                }
            }
        });
        server.plugin.onEnable();
        ReloadableRegistrarEvent<Commands> event = () -> server::register;
        commandHandlers.forEach(handler -> handler.accept(event));
        return server;
    }

    /**
     * Disables the plug-in and lets the async pool finish what was already handed to it.
     */
    public void stop() throws InterruptedException {
        plugin.onDisable();
        async.shutdown();
    }

    /**
     * Runs a command line as the sender, as typed at the console or in chat.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +");
        BasicCommand command = usableCommand(sender, words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Completes the last word of a command line, as a client's tab key asks.
     */
    public Collection<String> suggest(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        BasicCommand command = usableCommand(sender, words[0]);
        return command == null ? List.of() : command.suggest(() -> sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Ticks at 20 a second until the condition holds or the time is up; tells whether it held.
     */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            tick();
        }
        return true;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /**
     * Gives a single value, the rate over at most the last 20 tick starts, capped at 20, unlike
     * Paper, which returns three averages over one, five and fifteen minutes.
     */
    @Override
    public synchronized double[] getTPS() {
        int measured = (int) Math.min(ticks, MEASURED_TICKS);
        if (measured < 2) {
            return new double[] {20.0D};
        }
        long newest = tickStarts[(int) ((ticks - 1) % MEASURED_TICKS)];
        long oldest = tickStarts[(int) ((ticks - measured) % MEASURED_TICKS)];
        return new double[] {Math.min(20.0D, (measured - 1) * 1_000_000_000.0D / (newest - oldest))};
    }

    @Override
    public synchronized double getAverageTickTime() {
        int measured = (int) Math.min(ticks, MEASURED_TICKS);
        long total = 0L;
        for (int i = 0; i < measured; i++) {
            total += tickDurations[i];
        }
        return measured == 0 ? 0.0D : total / 1_000_000.0D / measured;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return mainThread;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return mainThread;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return async;
    }

    private BasicCommand usableCommand(CommandSender sender, String label) {
        BasicCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        return command != null && command.canUse(sender) ? command : null;
    }

    /**
     * The description is ignored and no label prefixed with the plugin's namespace is added,
     * unlike Paper, which also registers each label under that namespace.
     */
    private Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command) {
        Set<String> labels = new LinkedHashSet<>(aliases);
        labels.add(label);
        labels.forEach(name -> commands.put(name, command));
        return labels;
    }

    /**
     * One tick: the due tasks run, the tick is measured, and the rest of its 50 ms is slept.
     */
    private void tick() {
        long start = System.nanoTime();
        mainThread.runDue();
        long end = System.nanoTime();
        synchronized (this) {
            int slot = (int) (ticks++ % MEASURED_TICKS);
            tickStarts[slot] = start;
            tickDurations[slot] = end - start;
        }
        LockSupport.parkNanos(start + TICK_NANOS - System.nanoTime());
    }
}
