/*
 * Parses the plugin configuration into an immutable tree of records, one nested record per config
 * section, with a default for every key. Range limits are applied here at parse time, so consumers
 * receive already-bounded values. Concurrency bounds are resolved in dependency order: the minimum
 * first, then a maximum never below it, then an initial value clamped between the two. The memory
 * percentages, the player reduction percent and the integer intervals are bounded. The MSPT and
 * TPS thresholds are taken as written.
 */
package org.bralevan.axochunks;

import org.bralevan.axochunks.generation.ChunkShape;
import org.bukkit.configuration.file.FileConfiguration;

public record AxoChunksSettings(
        Generation generation,
        AdaptivePerformance adaptivePerformance,
        Storage storage,
        ConsoleProgress consoleProgress
) {
    public static AxoChunksSettings from(FileConfiguration config) {
        // A missing key and an unrecognised shape name both end up as SQUARE, through the string
        // default and the orElse respectively.
        ChunkShape defaultShape = ChunkShape.parse(config.getString("generation.default-shape", "SQUARE"))
                .orElse(ChunkShape.SQUARE);
        // Floored at 1, so a configured 0 or negative minimum becomes 1.
        int minimumConcurrency = Math.max(1, config.getInt("generation.minimum-concurrency", 1));
        // Raised to the minimum when configured lower; example: minimum 4 and maximum 2 gives
        // maximum 4.
        int maximumConcurrency = Math.max(minimumConcurrency, config.getInt("generation.maximum-concurrency", 12));
        // Example: with minimum 1 and maximum 12, an initial value of 20 becomes 12 and 0 becomes
        // 1.
        int initialConcurrency = clamp(config.getInt("generation.initial-concurrency", 2), minimumConcurrency, maximumConcurrency);

        Generation generation = new Generation(
                defaultShape,
                initialConcurrency,
                minimumConcurrency,
                maximumConcurrency,
                config.getBoolean("generation.urgent-requests-when-empty", false)
        );

        // Memory thresholds are clamped to 1..100 and the player reduction to 0..95, so 120
        // becomes 100 and a reduction of 100 becomes 95; the check interval and both stability
        // delays are at least one second.
        AdaptivePerformance adaptive = new AdaptivePerformance(
                config.getBoolean("adaptive-performance.enabled", true),
                Math.max(1, config.getInt("adaptive-performance.check-interval-seconds", 5)),
                new Mspt(
                        config.getDouble("adaptive-performance.mspt.target", 35.0D),
                        config.getDouble("adaptive-performance.mspt.reduce-at", 42.0D),
                        config.getDouble("adaptive-performance.mspt.pause-at", 48.0D),
                        config.getDouble("adaptive-performance.mspt.resume-below", 38.0D)
                ),
                new Tps(
                        config.getDouble("adaptive-performance.tps.reduce-below", 18.5D),
                        config.getDouble("adaptive-performance.tps.pause-below", 17.0D),
                        config.getDouble("adaptive-performance.tps.resume-above", 19.0D)
                ),
                new Memory(
                        clamp(config.getInt("adaptive-performance.memory.reduce-at-percent", 70), 1, 100),
                        clamp(config.getInt("adaptive-performance.memory.pause-at-percent", 82), 1, 100),
                        clamp(config.getInt("adaptive-performance.memory.resume-below-percent", 60), 1, 100)
                ),
                new Players(
                        config.getBoolean("adaptive-performance.players.reduce-when-players-online", true),
                        clamp(config.getInt("adaptive-performance.players.reduction-percent", 25), 0, 95)
                ),
                new Stability(
                        Math.max(1, config.getInt("adaptive-performance.stability.seconds-before-increase", 20)),
                        Math.max(1, config.getInt("adaptive-performance.stability.seconds-before-resume", 15))
                )
        );

        // The chunk count is read as a long and floored at 1, as is the seconds interval, so 0 or
        // negative values become 1.
        Storage storage = new Storage(
                Math.max(1L, config.getLong("storage.save-every-chunks", 500L)),
                Math.max(1, config.getInt("storage.save-every-seconds", 15)),
                config.getBoolean("storage.resume-after-restart", true)
        );

        // The interval is floored at 1 second even when console progress is disabled.
        ConsoleProgress console = new ConsoleProgress(
                config.getBoolean("console-progress.enabled", true),
                Math.max(1, config.getInt("console-progress.interval-seconds", 10))
        );

        return new AxoChunksSettings(generation, adaptive, storage, console);
    }

    /**
     * Applies min last, so if min exceeded max the result would be min; every call in this class
     * passes min no greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * When built through from, each concurrency value is at least 1 and minimumConcurrency <=
     * initialConcurrency <= maximumConcurrency holds.
     */
    public record Generation(
            ChunkShape defaultShape,
            int initialConcurrency,
            int minimumConcurrency,
            int maximumConcurrency,
            boolean urgentRequestsWhenEmpty
    ) {
    }

    public record AdaptivePerformance(
            boolean enabled,
            int checkIntervalSeconds,
            Mspt mspt,
            Tps tps,
            Memory memory,
            Players players,
            Stability stability
    ) {
    }

    /**
     * Defaults are target 35, reduce at 42, pause at 48 and resume below 38, so the default resume
     * point lies between the target and the reduce point.
     */
    public record Mspt(double target, double reduceAt, double pauseAt, double resumeBelow) {
    }

    /**
     * Defaults are reduce below 18.5, pause below 17 and resume above 19.
     */
    public record Tps(double reduceBelow, double pauseBelow, double resumeAbove) {
    }

    /**
     * Each percentage lies in 1..100 when built through from; defaults are 70, 82 and 60.
     */
    public record Memory(int reduceAtPercent, int pauseAtPercent, int resumeBelowPercent) {
    }

    /**
     * reductionPercent lies in 0..95 when built through from; the default is 25.
     */
    public record Players(boolean reduceWhenPlayersOnline, int reductionPercent) {
    }

    public record Stability(int secondsBeforeIncrease, int secondsBeforeResume) {
    }

    /**
     * Both save thresholds are at least 1 when built through from; defaults are 500 chunks and 15
     * seconds.
     */
    public record Storage(long saveEveryChunks, int saveEverySeconds, boolean resumeAfterRestart) {
    }

    public record ConsoleProgress(boolean enabled, int intervalSeconds) {
    }
}
