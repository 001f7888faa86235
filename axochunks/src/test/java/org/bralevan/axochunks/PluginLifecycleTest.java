/*
 * Checks the plug-in across server starts that share one folder: copying the config, upgrading an
 * older config with a backup, reloading, restoring a running task from its checkpoint, and
 * checking saved tasks against world identity on restart. Some tests close one TestServer and open
 * another on the same folder to see what was kept.
 */
package org.bralevan.axochunks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    @TempDir
    Path folder;

    @Test
    void enableCopiesConfigRegistersCommandAndLoadsSavedTasks() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.log().contains("[AxoChunks] Plugin iniciado en modo Paper."));
            // The config.yml written on first enable must match the bundled resource byte for
            // byte.
            try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(server.path("plugins/AxoChunks/config.yml")));
            }
            server.run("axochunks create guardada world square 16 0 0");
        }
        try (TestServer server = TestServer.start(folder)) {
            // The second start on the same folder lists the task made in the first; 16 blocks is a
            // 3 × 3 square of 9 chunks.
            assertEquals(List.of("Tareas de AxoChunks:", "- guardada | world | READY | 0.00% | 0/9"), server.run("achunks list"));
        }
    }

    @Test
    void olderConfigGetsMissingKeysAndNewDefaultsKeepingUserValues() throws Exception {
        // This config has no config-version, so it counts as an older file.
        String old = """
                generation:
                  initial-concurrency: 4
                  maximum-concurrency: 30
                adaptive-performance:
                  memory:
                    pause-at-percent: 90
                """;
        try (TestServer server = TestServer.start(folder, old)) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(server.path("plugins/AxoChunks/config.yml").toFile());
            assertEquals(2, config.getInt("config-version"));
            // initial-concurrency 4 is expected to become 2 and pause-at 90 to become 82, while
            // maximum-concurrency 30 stays as written and the missing console interval is added as
            // 10.
            assertEquals(2, config.getInt("generation.initial-concurrency"));
            assertEquals(30, config.getInt("generation.maximum-concurrency"));
            assertEquals(82, config.getInt("adaptive-performance.memory.pause-at-percent"));
            assertEquals(10, config.getInt("console-progress.interval-seconds"));
            try (Stream<Path> files = Files.list(server.path("plugins/AxoChunks"))) {
                // The backup is named config.yml followed by an 8-digit and a 6-digit stamp and
                // .bak.
                Path backup = files.filter(path -> path.getFileName().toString().matches("config\\.yml\\.\\d{8}-\\d{6}\\.bak")).findFirst().orElseThrow();
                // TestServer.start writes each string followed by a line separator, so the backup
                // holds the old text plus one extra newline.
                assertEquals(old + "\n", Files.readString(backup));
            }
        }
    }

    @Test
    void reloadReadsConfigAndClampsTaskConcurrency() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("axochunks create t world square 16 0 0");
            Files.writeString(server.path("plugins/AxoChunks/config.yml"), """
                    config-version: 2
                    generation:
                      minimum-concurrency: 5
                      maximum-concurrency: 8
                    """);

            assertEquals(List.of("Configuracion recargada."), server.run("axochunks reload"));
            // After reloading with a minimum of 5, the existing task's concurrency is raised to 5.
            assertEquals("Fallidos: 0 | Concurrencia: 5", server.run("axochunks status t").get(4));
        }
    }

    @Test
    void runningTaskIsSavedOnStopAndResumesFromItsCheckpoint() throws Exception {
        try (TestServer server = TestServer.start(folder, TestServer.FAST)) {
            // 96 blocks gives 6 chunks each way, so 13 × 13 = 169 chunks in total.
            server.run("axochunks create r world square 96 0 0");
            server.run("axochunks start r");
            // The server is closed only after progress has reached two digits (20 to 99), while
            // the task is still running.
            server.tickUntil(() -> server.run("axochunks status r").get(3).matches("Progreso: [2-9]\\d / .*"));
        }
        // The second start has no FAST config.
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(server.savedStatus("r", "RUNNING"));
            long checkpoint = server.taskFile("r").getLong("chunks.processed");
            // With no failures, the saved checkpoint index equals the processed count, because the
            // checkpoint advances only over results that arrived in order.
            assertEquals(checkpoint, server.taskFile("r").getLong("iterator.index"));
            server.tickUntil(() -> server.log().contains("[AxoChunks] Tarea reanudada: r"));
            server.tickUntil(() -> server.savedStatus("r", "COMPLETED"));
            assertTrue(checkpoint > 0);
            // A total of exactly 169 shows that chunks before the checkpoint were not counted
            // again.
            assertTrue(server.log().contains("Chunks procesados: 169"));
        }
    }

    @Test
    void restartPausesTasksOfMissingWorldsAndFailsChangedOnes() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("axochunks create uno world square 16 0 0");
            server.run("axochunks create dos world_nether square 16 0 0");
            server.run("axochunks create tres world_the_end square 16 0 0");
        }
        // Removing the overworld's uid.properties makes task uno fail with the UUID message
        // asserted below.
        Files.delete(folder.resolve("world/uid.properties"));
        YamlConfiguration dos = new YamlConfiguration();
        dos.load(folder.resolve("plugins/AxoChunks/tasks/dos.yml").toFile());
        // Pointing dos at a world name and UUID that no server world has leaves it PAUSED instead
        // of FAILED.
        dos.set("world.name", "perdido");
        dos.set("world.uuid", UUID.randomUUID().toString());
        dos.save(folder.resolve("plugins/AxoChunks/tasks/dos.yml").toFile());
        Path end = folder.resolve("world_the_end/uid.properties");
        Properties identity = new Properties();
        try (Reader reader = Files.newBufferedReader(end)) {
            identity.load(reader);
        }
        // Only the seed of the End's identity is changed, which makes task tres fail on the seed
        // check.
        identity.setProperty("seed", "42");
        try (Writer writer = Files.newBufferedWriter(end)) {
            identity.store(writer, null);
        }

        try (TestServer server = TestServer.start(folder)) {
            // Waits on tres first; the other two statuses are checked once it has been settled.
            server.tickUntil(() -> server.savedStatus("tres", "FAILED"));
            assertTrue(server.savedStatus("uno", "FAILED"));
            assertTrue(server.savedStatus("dos", "PAUSED"));
            assertTrue(server.log().contains("[AxoChunks] UUID de mundo no coincide para la tarea uno."));
            assertTrue(server.log().contains("[AxoChunks] Semilla de mundo no coincide para la tarea tres."));
        }
    }
}
