/*
 * Turns chunk-generation task events into console lines through a wrapped Logger, at info level
 * except for important errors, which go out at severe level. Lifecycle methods log one line each.
 * Progress and completed take a snapshot of the task at the current time and print several lines
 * of counts, speeds and durations; progress also prints server performance figures. Numbers use
 * US-locale formatting, so output keeps comma grouping and a dot decimal whatever the server
 * locale.
 */
package org.bralevan.axochunks.console;

import java.util.Locale;
import java.util.logging.Logger;

import org.bralevan.axochunks.generation.ChunkTask;
import org.bralevan.axochunks.generation.ChunkTaskSnapshot;
import org.bralevan.axochunks.performance.PerformanceSnapshot;

public final class ProgressLogger {
    private final Logger logger;

    public ProgressLogger(Logger logger) {
        this.logger = logger;
    }

    public void created(ChunkTask task) {
        logger.info("Tarea creada: " + task.name() + " | Mundo: " + task.worldName());
    }

    public void started(ChunkTask task) {
        logger.info("Tarea iniciada: " + task.name() + " | Mundo: " + task.worldName());
    }

    public void paused(ChunkTask task) {
        logger.info("Tarea pausada: " + task.name());
    }

    public void stopped(ChunkTask task) {
        logger.info("Tarea detenida: " + task.name());
    }

    public void resumed(ChunkTask task) {
        logger.info("Tarea reanudada: " + task.name());
    }

    public void cancelled(ChunkTask task) {
        logger.info("Tarea cancelada: " + task.name());
    }

    public void deleted(String taskName) {
        logger.info("Tarea eliminada: " + taskName);
    }

    public void adaptation(String message) {
        logger.info(message);
    }

    public void importantError(String message, Throwable throwable) {
        // When throwable is null only the message is logged; otherwise its getMessage text is
        // appended after a space.
        logger.severe(message + (throwable == null ? "" : " " + throwable.getMessage()));
    }

    public void progress(ChunkTask task, PerformanceSnapshot performance) {
        long now = System.currentTimeMillis();
        // The same timestamp is used both to mark the task as logged and to take its snapshot.
        task.markProgressLogged(now);
        ChunkTaskSnapshot snapshot = task.snapshot(now);
        // Failed chunks count as completed for the percentage: 90 processed plus 10 failed out of
        // 400 total gives 100 / 400 = 25.00%.
        long completed = snapshot.processedChunks() + snapshot.failedChunks();
        // A total of zero or less shows as 100% instead of dividing by zero.
        double percent = snapshot.totalChunks() <= 0L
                ? 100.0D
                : completed * 100.0D / snapshot.totalChunks();
        logger.info("Tarea: " + snapshot.name() + " | Mundo: " + snapshot.worldName());
        logger.info("Progreso: " + number(completed) + " / "
                + number(snapshot.totalChunks()) + " chunks ("
                + decimal(percent) + "%)");
        logger.info("Velocidad: " + decimal(snapshot.currentSpeed())
                + " chunks/s | Promedio: "
                + decimal(snapshot.averageSpeed()) + " chunks/s");
        logger.info("ETA: " + formatDuration(snapshot.estimatedRemainingMillis())
                + " | TPS: " + decimal(performance.tps())
                + " | MSPT: " + decimal(performance.mspt()));
        logger.info("Memoria: " + memory(performance)
                + " | Concurrencia automatica: "
                + snapshot.currentConcurrency());
    }

    public void completed(ChunkTask task) {
        ChunkTaskSnapshot snapshot = task.snapshot(System.currentTimeMillis());
        logger.info("La tarea " + snapshot.name() + " termino correctamente.");
        logger.info("Chunks procesados: " + number(snapshot.processedChunks()));
        logger.info("Chunks fallidos: " + number(snapshot.failedChunks()));
        logger.info("Tiempo total: " + formatDuration(snapshot.elapsedMillis()));
        logger.info("Velocidad promedio: " + decimal(snapshot.averageSpeed()) + " chunks/s");
    }

    private static String number(long value) {
        // Groups thousands with commas, so 1234567 prints as 1,234,567.
        return String.format(Locale.US, "%,d", value);
    }

    private static String decimal(double value) {
        // Always two decimals with a dot, so 19.456 prints as 19.46.
        return String.format(Locale.US, "%.2f", value);
    }

    private static String memory(PerformanceSnapshot performance) {
        return performance.memoryPercent() + "% (heap usado "
                + performance.heapUsedPercent() + "%, reservado "
                + performance.heapCommittedPercent() + "%)";
    }

    // A negative duration means the estimate is not available yet.
    private static String formatDuration(long millis) {
        if (millis < 0L) {
            return "calculando";
        }
        // Milliseconds are truncated to whole seconds, then split into days, hours, minutes and
        // seconds by repeated division and remainder.
        long seconds = Math.max(0L, millis / 1000L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        // Only the largest units are shown. For example, 90061000 ms is 90061 s, which is 1 day, 1
        // hour, 1 minute and 1 second, and it prints as "1d 1h 1m" without the seconds.
        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        // Durations under a minute, including zero, print seconds only.
        return seconds + "s";
    }
}
