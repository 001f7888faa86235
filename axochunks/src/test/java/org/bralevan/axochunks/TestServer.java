/*
 * Starts a StandInServer on a folder, optionally seeding config.yml first, and captures everything
 * printed to System.out so tests can search it with log(). Commands go through run, which returns
 * only the messages that one dispatch produced, and tickUntil advances the server until a
 * condition holds or fails the test. close must be called so that System.out is restored.
 */
package org.bralevan.axochunks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.ConsoleSender;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The stand-in server with the plug-in loaded in a folder; what it prints is kept for asserts.
 */
final class TestServer implements AutoCloseable {
    /**
     * A config.yml that starts tasks at 12 requests in flight, so larger tasks finish quickly.
     */
    static final String FAST = """
            config-version: 2
            generation:
              initial-concurrency: 12
            """;
    /**
     * System.out is captured once, when the class loads, so close can put it back after each
     * server.
     */
    private static final PrintStream ORIGINAL_OUT = System.out;

    final StandInServer server;
    final ConsoleSender console = new ConsoleSender();
    private final Path folder;
    private final ByteArrayOutputStream output;

    private TestServer(Path folder, ByteArrayOutputStream output, StandInServer server) {
        this.folder = folder;
        this.output = output;
        this.server = server;
    }

    /**
     * Writes the given config.yml lines first, when there are any.
     */
    static TestServer start(Path folder, String... config) throws Exception {
        if (config.length > 0) {
            Files.createDirectories(folder.resolve("plugins/AxoChunks"));
            // Files.write adds a line separator after each string.
            Files.write(folder.resolve("plugins/AxoChunks/config.yml"), List.of(config));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Auto-flush keeps the buffer current, so log() always shows what has been printed so far,
        // including startup lines.
        System.setOut(new PrintStream(output, true));
        return new TestServer(folder, output, StandInServer.start(folder));
    }

    String log() {
        return output.toString();
    }

    /**
     * The messages the line sends to the console.
     */
    List<String> run(String line) {
        // The console's message list keeps growing across calls; the private overload cuts off
        // only the new part.
        return run(console, console.messages(), line);
    }

    List<String> run(StandInPlayer player, String line) {
        return run(player, player.messages(), line);
    }

    private List<String> run(CommandSender sender, List<String> messages, String line) {
        int before = messages.size();
        server.dispatch(sender, line);
        // Only messages added during this dispatch are returned, and the copy does not change when
        // later messages arrive.
        return List.copyOf(messages.subList(before, messages.size()));
    }

    void tickUntil(BooleanSupplier condition) {
        // Passes 30_000L as the limit to StandInServer.tickUntil and fails the test if the
        // condition has not held by then.
        assertTrue(server.tickUntil(condition, 30_000L), "condicion no cumplida a tiempo");
    }

    Path path(String relative) {
        return folder.resolve(relative);
    }

    /**
     * The saved task file, or null while it cannot be read.
     */
    YamlConfiguration taskFile(String name) {
        YamlConfiguration file = new YamlConfiguration();
        try {
            file.load(path("plugins/AxoChunks/tasks/" + name + ".yml").toFile());
            return file;
        } catch (Exception exception) {
            return null;
        }
    }

    boolean savedStatus(String task, String status) {
        YamlConfiguration file = taskFile(task);
        // An unreadable or missing file counts as false, so polling in tickUntil keeps going
        // instead of throwing.
        return file != null && status.equals(file.getString("status"));
    }

    @Override
    public void close() throws Exception {
        // The server is stopped before System.out is restored, so its shutdown output is still
        // captured.
        server.stop();
        System.setOut(ORIGINAL_OUT);
    }
}
