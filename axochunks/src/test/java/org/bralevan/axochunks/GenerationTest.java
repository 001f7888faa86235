/*
 * Runs whole generation tasks on a TestServer by sending console commands, ticking until the saved
 * task file reaches a status, then checking world chunks, the captured log and the saved counters.
 * Each test gets its own temporary folder, so task files and worlds never carry over between
 * tests.
 */
package org.bralevan.axochunks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationTest {
    @TempDir
    Path folder;

    @Test
    void startGeneratesEveryChunkOfTheShapeAndCompletes() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Block centre -100, 50 falls in chunk -7, 3, and the expectations below fit a chunk
            // radius of 3: the circle keeps the 29 chunks with dx² + dz² ≤ 9 (7 + 10 + 10 + 2
            // across dx = 0, ±1, ±2, ±3).
            server.run("axochunks create gen world circle 40 -100 50");
            assertEquals(List.of("Tarea iniciada: gen."), server.run("axochunks start gen"));
            server.tickUntil(() -> server.savedStatus("gen", "COMPLETED"));

            World world = Bukkit.getWorld("world");
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    assertEquals(dx * dx + dz * dz <= 9, world.isChunkGenerated(-7 + dx, 3 + dz));
                    // Generated chunks are expected to be unloaded again, not left in memory.
                    assertFalse(world.isChunkLoaded(-7 + dx, 3 + dz));
                }
            }
            assertTrue(server.log().contains("[AxoChunks] La tarea gen termino correctamente."));
            assertTrue(server.log().contains("[AxoChunks] Chunks procesados: 29"));
            assertEquals(29, server.taskFile("gen").getLong("chunks.processed"));
            // The iterator walks the full 7 × 7 bounding square (49 positions) even though only 29
            // of them lie inside the circle.
            assertEquals(49, server.taskFile("gen").getLong("iterator.index"));
        }
    }

    @Test
    void failedChunksAreCountedAndWarnedOnFirstAndEachHundredth() throws Exception {
        try (TestServer server = TestServer.start(folder, TestServer.FAST)) {
            // Centre chunk 1,875,004: columns past 1,875,000 lie outside the world.
            server.run("axochunks create borde world square 112 30000064 0");
            server.run("axochunks start borde");
            server.tickUntil(() -> server.savedStatus("borde", "COMPLETED"));

            // A 112-block radius gives 7 chunks each way, so 15 columns from 1,874,997 to
            // 1,875,011; 11 columns × 15 rows = 165 fail, and warning on failure 1 and failure 100
            // gives exactly two warnings. The split limit of -1 keeps a trailing empty piece, so
            // the count stays right even if the text ends the log.
            assertEquals(2, server.log().split("Fallo generando chunk", -1).length - 1);
            // The 4 columns up to 1,875,000 that are still inside the world give 4 × 15 = 60
            // processed.
            assertTrue(server.log().contains("Chunks procesados: 60"));
            assertTrue(server.log().contains("Chunks fallidos: 165"));
        }
    }

    @Test
    void pauseKeepsProgressAndResumeFinishesWithoutCountingTwice() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // 48 blocks gives a chunk radius of 3, so 7 × 7 = 49 chunks.
            server.run("axochunks create r world square 48 0 0");
            server.run("axochunks start r");
            // The pause is sent only after some progress exists, so a frozen value is not
            // trivially zero.
            server.tickUntil(() -> !progress(server, "r").startsWith("0 "));
            assertEquals(List.of("Tarea pausada: r."), server.run("axochunks pause r"));
            // Ten ticks pass before the reading is taken, and the next twenty must leave it
            // unchanged while the task is paused.
            tick(server, 10);
            String paused = progress(server, "r");
            tick(server, 20);
            assertEquals(paused, progress(server, "r"));
            assertTrue(server.savedStatus("r", "PAUSED"));

            assertEquals(List.of("Tarea reanudada: r."), server.run("axochunks resume r"));
            server.tickUntil(() -> server.savedStatus("r", "COMPLETED"));
            // All 49 chunks with no failures show that resuming did not count any chunk twice.
            assertEquals("49 / 49 chunks (100.00%)", progress(server, "r"));
            assertEquals(0, server.taskFile("r").getLong("chunks.failed"));
        }
    }

    @Test
    void stopPausesRunningTasksOneOrAll() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // 320 blocks is a 41 × 41 square, large enough that both tasks are still running when
            // they are stopped.
            server.run("axochunks create a world square 320 0 0");
            server.run("axochunks create b world_nether square 320 0 0");
            server.run("axochunks start a");
            server.run("axochunks start b");

            assertEquals(List.of("Tarea detenida: a."), server.run("axochunks stop a"));
            assertEquals(List.of("La tarea a ya esta detenida."), server.run("axochunks stop a"));
            // Only b is still running at this point, so stop all reports one task.
            assertEquals(List.of("Tareas detenidas: 1."), server.run("axochunks stop all"));
            assertEquals(List.of("No hay tareas en ejecucion para detener."), server.run("axochunks stop all"));
            assertTrue(server.savedStatus("a", "PAUSED"));
            assertTrue(server.savedStatus("b", "PAUSED"));
        }
    }

    @Test
    void adaptiveCheckRaisesConcurrencyPausesUnderLoadAndResumes() throws Exception {
        // MSPT pause-at (30) is set below reduce-at (60), so the 100 ms lag goes straight to a
        // pause. The TPS thresholds of 1.0 stay out of play, because a 100 ms tick still allows up
        // to 10 TPS, and one-second stability windows make increases and resumes quick.
        try (TestServer server = TestServer.start(folder, """
                config-version: 2
                adaptive-performance:
                  check-interval-seconds: 1
                  mspt:
                    target: 20.0
                    reduce-at: 60.0
                    pause-at: 30.0
                    resume-below: 25.0
                  tps:
                    reduce-below: 1.0
                    pause-below: 1.0
                    resume-above: 5.0
                  stability:
                    seconds-before-increase: 1
                    seconds-before-resume: 1
                """)) {
            // A 3000-block square is large enough to keep running through the whole load cycle.
            server.run("axochunks create carga world square 3000 0 0");
            server.run("axochunks start carga");
            // The first step expected is a raise from 2 to 4, which is allowed only while the
            // server is stable and no players are online.
            server.tickUntil(() -> server.log().contains("Concurrencia aumentada de 2 a 4: servidor estable y sin jugadores."));

            // Another plug-in holding every tick for 100 ms.
            ScheduledTask lag = Bukkit.getGlobalRegionScheduler().runAtFixedRate(server.server.plugin(),
                    ignored -> LockSupport.parkNanos(100_000_000L), 1L, 1L);
            server.tickUntil(() -> server.log().contains("Generacion pausada temporalmente: MSPT elevado"));
            server.tickUntil(() -> server.savedStatus("carga", "AUTO_PAUSED"));

            lag.cancel();
            // After recovery the task resumes at concurrency 1 rather than the 4 it had reached
            // before the pause.
            server.tickUntil(() -> server.log().contains("Servidor recuperado. Continuando generacion con concurrencia 1."));
            server.tickUntil(() -> server.savedStatus("carga", "RUNNING"));
        }
    }

    @Test
    void consoleProgressIsLoggedForRunningTasks() throws Exception {
        try (TestServer server = TestServer.start(folder, """
                config-version: 2
                console-progress:
                  interval-seconds: 1
                """)) {
            // 3000 blocks gives 188 chunks each way, a 377-wide square of 377² = 142,129 chunks,
            // as the progress pattern below expects.
            server.run("axochunks create p world square 3000 0 0");
            server.run("axochunks start p");
            // Waits until a memory line has been logged before checking the other progress lines.
            server.tickUntil(() -> server.log().contains("[AxoChunks] Memoria: "));

            assertTrue(server.log().contains("[AxoChunks] Tarea: p | Mundo: world"));
            // (?s) lets . match line breaks so the pattern can find the line anywhere in the
            // multi-line log; the counts use comma grouping.
            assertTrue(server.log().matches("(?s).*\\[AxoChunks] Progreso: [\\d,]+ / 142,129 chunks \\(\\d+\\.\\d\\d%\\).*"));
            assertTrue(server.log().contains("| Concurrencia automatica: 2"));
        }
    }

    private static String progress(TestServer server, String task) {
        return server.run("axochunks status " + task).get(3).substring("Progreso: ".length());
    }

    private static void tick(TestServer server, int ticks) {
        // The counter is held in an array because the lambda can only capture effectively final
        // variables.
        int[] count = {0};
        // The condition first returns true on check number ticks + 1, so tick(server, 10) waits
        // through 11 checks.
        server.tickUntil(() -> count[0]++ >= ticks);
    }
}
