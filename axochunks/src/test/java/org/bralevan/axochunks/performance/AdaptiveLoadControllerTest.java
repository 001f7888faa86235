/*
 * Drives AdaptiveLoadController.evaluate with chosen snapshots and clock times, then checks the
 * message it returns and how the task's status and concurrency change. The controller is built
 * from the default settings, and each task starts already running. The cases covered are an
 * automatic pause on high MSPT, capping concurrency while players are online, cutting it under
 * slow ticks, raising it only after a stable window, resuming only after a recovery window, and
 * plain clamping when the feature is disabled.
 */
package org.bralevan.axochunks.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import java.util.UUID;

import org.bralevan.axochunks.AxoChunksSettings;
import org.bralevan.axochunks.generation.ChunkShape;
import org.bralevan.axochunks.generation.ChunkTask;
import org.bralevan.axochunks.generation.ChunkTaskStatus;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdaptiveLoadControllerTest {
    /**
     * An empty YamlConfiguration yields the default settings. JUnit builds a new test instance for
     * each method, so no time window carries over between tests.
     */
    private final AdaptiveLoadController controller = new AdaptiveLoadController(AxoChunksSettings.from(new YamlConfiguration()));

    @Test
    void criticalLoadAutoPauses() {
        ChunkTask task = runningTask(4);
        assertEquals(Optional.of("Generacion pausada temporalmente: MSPT elevado (50.00)."),
                controller.evaluate(task, snapshot(50.0D, 20.0D, 0), 0L));
        assertEquals(ChunkTaskStatus.AUTO_PAUSED, task.status());
    }

    @Test
    void playersOnlineCapConcurrencyToTheSafeLimit() {
        // The task starts above the limit that applies while one player is online.
        ChunkTask task = runningTask(12);
        // Two processors at 4 each while healthy is 8, less 25 % for players online is 6.
        assertEquals(Optional.of("Concurrencia reducida de 12 a 6: limite seguro actual."),
                controller.evaluate(task, snapshot(10.0D, 20.0D, 1), 0L));
        assertEquals(6, task.currentConcurrency());
    }

    @Test
    void pressureReducesByHalfOrThreeAtMost() {
        ChunkTask task = runningTask(10);
        // Compared with the helper's values, this snapshot changes only MSPT to 44 and the ninth
        // argument from 2 to 8.
        PerformanceSnapshot slowTicks = new PerformanceSnapshot(20.0D, 44.0D, 10, 5, 10, 1L, 1L, 10L, 8, 0.0D, 0, 0, 0, 0L);
        // The expected cut is three, from 10 to 7, which is smaller than half of 10.
        assertEquals(Optional.of("Concurrencia reducida de 10 a 7: MSPT elevado."), controller.evaluate(task, slowTicks, 0L));
    }

    @Test
    void increaseWaitsForTheStabilityWindow() {
        ChunkTask task = runningTask(2);
        PerformanceSnapshot stable = snapshot(10.0D, 20.0D, 0);
        // The first stable reading at 1 000 ms gives nothing. At 20 999 ms there is still nothing,
        // and the raise comes at 21 000 ms, which is 20 s after that first reading.
        assertEquals(Optional.empty(), controller.evaluate(task, stable, 1_000L));
        assertEquals(Optional.empty(), controller.evaluate(task, stable, 20_999L));
        assertEquals(Optional.of("Concurrencia aumentada de 2 a 4: servidor estable y sin jugadores."),
                controller.evaluate(task, stable, 21_000L));
        // One second after the raise nothing changes again, so the test expects a new wait before
        // the next increase.
        assertEquals(Optional.empty(), controller.evaluate(task, stable, 22_000L));
    }

    @Test
    void resumeWaitsForAnUnbrokenRecoveryWindow() {
        ChunkTask task = runningTask(6);
        // MSPT 50 auto-pauses the task at time 0 before the recovery readings start.
        controller.evaluate(task, snapshot(50.0D, 20.0D, 0), 0L);
        PerformanceSnapshot recovered = snapshot(10.0D, 20.0D, 0);

        assertEquals(Optional.empty(), controller.evaluate(task, recovered, 1_000L));
        // A reading at 18 TPS falls between the recovered readings. Resuming is expected at 21 000
        // ms and not at 20 999 ms.
        assertEquals(Optional.empty(), controller.evaluate(task, snapshot(10.0D, 18.0D, 0), 5_000L));
        assertEquals(Optional.empty(), controller.evaluate(task, recovered, 6_000L));
        assertEquals(Optional.empty(), controller.evaluate(task, recovered, 20_999L));
        assertEquals(Optional.of("Servidor recuperado. Continuando generacion con concurrencia 1."),
                controller.evaluate(task, recovered, 21_000L));
        assertEquals(ChunkTaskStatus.RUNNING, task.status());
        // After the resume, concurrency is 1 rather than the 6 the task had before the pause.
        assertEquals(1, task.currentConcurrency());
    }

    @Test
    void disabledControlOnlyClampsIntoTheConfiguredRange() {
        YamlConfiguration config = new YamlConfiguration();
        // Adaptive control is switched off and the allowed range is narrowed to 3 to 5.
        config.set("adaptive-performance.enabled", false);
        config.set("generation.minimum-concurrency", 3);
        config.set("generation.maximum-concurrency", 5);
        AdaptiveLoadController fixed = new AdaptiveLoadController(AxoChunksSettings.from(config));
        ChunkTask task = runningTask(12);

        // Even at MSPT 50, 5 TPS and three players there is no message and no pause. The only
        // change is that 12 is clamped to the maximum of 5.
        assertEquals(Optional.empty(), fixed.evaluate(task, snapshot(50.0D, 5.0D, 3), 0L));
        assertEquals(5, task.currentConcurrency());
        assertEquals(ChunkTaskStatus.RUNNING, task.status());
    }

    /**
     * Builds a square task centred on block (0, 0) with a 160-block radius and the given
     * concurrency, already marked running at time 0.
     */
    private static ChunkTask runningTask(int concurrency) {
        ChunkTask task = new ChunkTask("t", "world", UUID.randomUUID(), 1L, 0, 0, 160, ChunkShape.SQUARE, concurrency, 1L);
        task.markRunning(0L);
        return task;
    }

    private static PerformanceSnapshot snapshot(double mspt, double tps, int players) {
        // The PerformanceSnapshot constructor takes TPS before MSPT, the reverse of this helper's
        // parameter order. Every field apart from TPS, MSPT and players is fixed.
        return new PerformanceSnapshot(tps, mspt, 10, 5, 10, 1L, 1L, 10L, 2, 0.0D, 0, players, 0, 0L);
    }
}
