/*
 * Loads a deliberately broken configuration through AxoChunksSettings.from and checks that each
 * value comes back inside its allowed range, with an unknown shape falling back to a default.
 */
package org.bralevan.axochunks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bralevan.axochunks.generation.ChunkShape;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AxoChunksSettingsTest {
    @Test
    void outOfRangeValuesArePulledBackIntoRange() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // Every key here is either out of range or invalid, so each assertion below shows one
        // clamp or fallback.
        config.loadFromString("""
                generation:
                  default-shape: hexagon
                  initial-concurrency: 50
                  minimum-concurrency: 0
                  maximum-concurrency: -4
                adaptive-performance:
                  check-interval-seconds: 0
                  memory:
                    reduce-at-percent: 150
                    pause-at-percent: 0
                  players:
                    reduction-percent: 99
                storage:
                  save-every-chunks: -5
                console-progress:
                  interval-seconds: -1
                """);

        AxoChunksSettings settings = AxoChunksSettings.from(config);
        // The unknown shape "hexagon" becomes SQUARE, and the three concurrencies 50, 0 and -4 all
        // expect 1, so the initial value is held under a maximum that itself cannot drop below 1.
        assertEquals(new AxoChunksSettings.Generation(ChunkShape.SQUARE, 1, 1, 1, false), settings.generation());
        assertEquals(1, settings.adaptivePerformance().checkIntervalSeconds());
        // The reduce level of 150 is capped at 100 and the pause level of 0 is raised to 1; the
        // third field is not set in the YAML and is expected to be 60.
        assertEquals(new AxoChunksSettings.Memory(100, 1, 60), settings.adaptivePerformance().memory());
        // A reduction of 99 percent is capped at 95.
        assertEquals(95, settings.adaptivePerformance().players().reductionPercent());
        // Negative save and interval values are raised to 1, the same floor as the zero check
        // interval above.
        assertEquals(1L, settings.storage().saveEveryChunks());
        assertEquals(1, settings.consoleProgress().intervalSeconds());
    }
}
