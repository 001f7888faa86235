/*
 * Persists chunk-generation tasks as one YAML file each under a tasks folder, with a .bak.yml
 * sibling holding the last validated previous version. Saves write a temp file, validate it,
 * refresh the backup, then move the temp over the target. Loads read every task file and fall back
 * to its backup when the main file is unreadable. Storage-version 1 files are upgraded while
 * reading, with chunk-based centers converted to block coordinates and chunk totals recomputed.
 * All public methods are synchronized on the instance, so saves, loads and deletes on one
 * TaskStorage never interleave.
 */
package org.bralevan.axochunks.storage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bralevan.axochunks.generation.ChunkShape;
import org.bralevan.axochunks.generation.ChunkTask;
import org.bralevan.axochunks.generation.ChunkTaskSnapshot;
import org.bralevan.axochunks.generation.ChunkTaskStatus;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class TaskStorage {
    /**
     * Files below this version stored the center in chunk coordinates, which readTask converts.
     */
    private static final int CURRENT_STORAGE_VERSION = 2;

    private final Path tasksDirectory;
    private final Logger logger;

    public TaskStorage(Path dataDirectory, Logger logger) {
        this.tasksDirectory = dataDirectory.resolve("tasks");
        this.logger = logger;
    }

    /**
     * Idempotent; every load and save calls it first, so a folder removed at runtime is recreated.
     */
    public synchronized void initialize() throws IOException {
        Files.createDirectories(tasksDirectory);
    }

    /**
     * Picks only .yml files that are not backups, and temp files ending in .tmp are skipped too.
     * Unreadable tasks are dropped. A listing failure is logged and yields the tasks gathered so
     * far, possibly none. fallbackConcurrency applies only to files without concurrency.current.
     */
    public synchronized List<ChunkTask> loadTasks(int fallbackConcurrency) {
        List<ChunkTask> tasks = new ArrayList<>();
        try {
            initialize();
            try (Stream<Path> stream = Files.list(tasksDirectory)) {
                stream.filter(path -> path.getFileName().toString().endsWith(".yml"))
                        .filter(path -> !path.getFileName().toString().endsWith(".bak.yml"))
                        .forEach(path -> loadTask(path, fallbackConcurrency).ifPresent(tasks::add));
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "No se pudieron cargar las tareas guardadas.", exception);
        }
        return tasks;
    }

    public synchronized boolean saveTask(ChunkTask task) {
        // Snapshots the task at the current wall-clock time and stores it through saveSnapshot.
        return saveSnapshot(task.snapshotForStorage(System.currentTimeMillis()));
    }

    /**
     * Order matters: the new file is validated first, then a valid old file is copied to the
     * backup, and only then is the target replaced. This way the .bak.yml is always a file that
     * passed validation.
     */
    public synchronized boolean saveSnapshot(ChunkTaskSnapshot snapshot) {
        Path temp = null;
        Path backupTemp = null;
        try {
            initialize();
            Path target = taskFile(snapshot.name());
            Path backup = backupFile(snapshot.name());
            // Temp names are unique per thread and nanoTime, so a leftover temp from an
            // interrupted save never collides with this one.
            temp = uniqueSibling(target, ".tmp");
            backupTemp = uniqueSibling(backup, ".tmp");

            YamlConfiguration config = new YamlConfiguration();
            writeSnapshot(config, snapshot);
            // Writing to a temp first leaves the live file untouched until validation passes.
            config.save(temp.toFile());

            if (!isValidTaskFile(temp)) {
                Files.deleteIfExists(temp);
                logger.warning("Se rechazo un guardado incompleto para la tarea " + snapshot.name() + ".");
                return false;
            }

            if (Files.exists(target)) {
                Files.copy(target, backupTemp, StandardCopyOption.REPLACE_EXISTING);
                // A corrupt current file must not overwrite a good backup; it is not copied, and
                // the new file still replaces it.
                if (!isValidTaskFile(backupTemp)) {
                    Files.deleteIfExists(backupTemp);
                    logger.warning("Se rechazo crear una copia de seguridad invalida para la tarea " + snapshot.name() + ".");
                } else {
                    moveAtomically(backupTemp, backup);
                }
            }

            moveAtomically(temp, target);
            return true;
        } catch (IOException exception) {
            deleteQuietly(temp);
            deleteQuietly(backupTemp);
            logger.log(Level.SEVERE, "No se pudo guardar la tarea " + snapshot.name() + ".", exception);
            return false;
        }
    }

    /**
     * Missing files are not an error, so deleting an unknown task still returns true.
     */
    public synchronized boolean deleteTask(String taskName) {
        try {
            Files.deleteIfExists(taskFile(taskName));
            Files.deleteIfExists(backupFile(taskName));
            return true;
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "No se pudo borrar la tarea " + taskName + ".", exception);
            return false;
        }
    }

    /**
     * The task name is recovered by stripping .yml and is re-sanitized in backupFile, which leaves
     * an already sanitized name unchanged; a hand-named My Task.yml would look for
     * my_task.bak.yml.
     */
    private Optional<ChunkTask> loadTask(Path path, int fallbackConcurrency) {
        Optional<ChunkTask> loaded = readTask(path, fallbackConcurrency);
        if (loaded.isPresent()) {
            return loaded;
        }

        String fileName = path.getFileName().toString();
        String taskName = fileName.substring(0, fileName.length() - ".yml".length());
        Path backup = backupFile(taskName);
        if (Files.exists(backup)) {
            logger.warning("Intentando recuperar " + path.getFileName() + " desde copia de seguridad.");
            // The backup is tried once; if it is unreadable too, the task is dropped.
            return readTask(backup, fallbackConcurrency);
        }
        return Optional.empty();
    }

    /**
     * A missing required key, a bad UUID, a shape that parse rejects or an unknown status throws a
     * RuntimeException caught below. One damaged file then yields empty instead of aborting the
     * whole load. An empty file returns empty without logging.
     */
    private Optional<ChunkTask> readTask(Path path, int fallbackConcurrency) {
        try {
            if (Files.size(path) <= 0) {
                return Optional.empty();
            }
            YamlConfiguration config = new YamlConfiguration();
            config.load(path.toFile());

            String name = requiredString(config, "name");
            String worldName = requiredString(config, "world.name");
            UUID worldUuid = UUID.fromString(requiredString(config, "world.uuid"));
            long worldSeed = config.getLong("world.seed");
            int centerX = config.getInt("center.x");
            int centerZ = config.getInt("center.z");
            int radius = config.getInt("radius");
            ChunkShape shape = ChunkShape.parse(requiredString(config, "shape")).orElseThrow();
            int storageVersion = config.getInt("storage-version", 1);
            // Version 1 centers were chunk coordinates; chunk 3 becomes block 3*16+8 = 56, the
            // middle of that chunk.
            if (storageVersion < 2) {
                centerX = chunkToBlockCenter(centerX);
                centerZ = chunkToBlockCenter(centerZ);
            }
            long totalChunks = config.getLong("chunks.total", ChunkTask.countChunks(shape, radius));
            // Old files and non-positive totals get a fresh count from shape and radius; the
            // stored value is kept only for version 2 files with a positive total.
            if (storageVersion < 2 || totalChunks <= 0) {
                totalChunks = ChunkTask.countChunks(shape, radius);
            }
            long processedChunks = config.getLong("chunks.processed");
            long failedChunks = config.getLong("chunks.failed");
            long iteratorIndex = config.getLong("iterator.index");
            ChunkTaskStatus status = ChunkTaskStatus.valueOf(requiredString(config, "status"));
            long startedAtMillis = config.getLong("timestamps.started-at");
            long elapsedMillis = config.getLong("elapsed-millis");
            double currentSpeed = config.getDouble("speeds.current");
            double averageSpeed = config.getDouble("speeds.average");
            // A stored zero or negative concurrency is raised to 1.
            int concurrency = Math.max(1, config.getInt("concurrency.current", fallbackConcurrency));
            // Files without a creation time reuse the start time.
            long createdAtMillis = config.getLong("timestamps.created-at", startedAtMillis);

            return Optional.of(new ChunkTask(
                    name,
                    worldName,
                    worldUuid,
                    worldSeed,
                    centerX,
                    centerZ,
                    radius,
                    shape,
                    totalChunks,
                    processedChunks,
                    failedChunks,
                    iteratorIndex,
                    status,
                    startedAtMillis,
                    elapsedMillis,
                    currentSpeed,
                    averageSpeed,
                    concurrency,
                    createdAtMillis
            ));
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            logger.log(Level.WARNING, "No se pudo leer " + path.getFileName() + ".", exception);
            return Optional.empty();
        }
    }

    /**
     * Keys here must match those readTask reads. The units entries record that center and radius
     * are in blocks, and storage-version 2 stops readTask from converting the center again.
     */
    private void writeSnapshot(YamlConfiguration config, ChunkTaskSnapshot snapshot) {
        config.set("storage-version", CURRENT_STORAGE_VERSION);
        config.set("name", snapshot.name());
        config.set("units.center", "BLOCKS");
        config.set("units.radius", "BLOCKS");
        config.set("world.name", snapshot.worldName());
        config.set("world.uuid", snapshot.worldUuid().toString());
        config.set("world.seed", snapshot.worldSeed());
        config.set("center.x", snapshot.centerX());
        config.set("center.z", snapshot.centerZ());
        config.set("radius", snapshot.radius());
        config.set("shape", snapshot.shape().name());
        config.set("chunks.total", snapshot.totalChunks());
        config.set("chunks.processed", snapshot.processedChunks());
        config.set("chunks.failed", snapshot.failedChunks());
        config.set("iterator.index", snapshot.iteratorIndex());
        config.set("status", snapshot.status().name());
        config.set("timestamps.created-at", snapshot.createdAtMillis());
        config.set("timestamps.started-at", snapshot.startedAtMillis());
        config.set("elapsed-millis", snapshot.elapsedMillis());
        config.set("speeds.current", snapshot.currentSpeed());
        config.set("speeds.average", snapshot.averageSpeed());
        config.set("eta-millis", snapshot.estimatedRemainingMillis());
        config.set("concurrency.current", snapshot.currentConcurrency());
    }

    /**
     * A lighter check than readTask: name, world.uuid and status must be strings and chunks.total
     * must be at least 0, so a missing total reads as -1 and fails. A file passing here may still
     * fail readTask, for example on an unknown shape.
     */
    private boolean isValidTaskFile(Path path) {
        try {
            if (Files.size(path) <= 0) {
                return false;
            }
            YamlConfiguration config = new YamlConfiguration();
            config.load(path.toFile());
            return config.isString("name")
                    && config.isString("world.uuid")
                    && config.isString("status")
                    && config.getLong("chunks.total", -1L) >= 0;
        } catch (IOException | InvalidConfigurationException exception) {
            return false;
        }
    }

    /**
     * Sanitizing lowercases the name and turns other characters into underscores. My Task! maps to
     * my_task_.yml, and names like A B and a_b share one file.
     */
    private Path taskFile(String taskName) {
        return tasksDirectory.resolve(sanitize(taskName) + ".yml");
    }

    private Path backupFile(String taskName) {
        return tasksDirectory.resolve(sanitize(taskName) + ".bak.yml");
    }

    /**
     * Same scheme as in ConfigFileUpdater: thread id and nanoTime keep temp names distinct.
     */
    private static Path uniqueSibling(Path target, String suffix) {
        String fileName = target.getFileName().toString();
        String unique = fileName + "." + Thread.currentThread().threadId() + "." + System.nanoTime() + suffix;
        return target.resolveSibling(unique);
    }

    /**
     * Falls back to a plain replacing move where the filesystem refuses an atomic one.
     */
    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Accepts null because the temps are unset if the failure came before they were named. Errors
     * are swallowed so the original exception is the one that gets logged.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Blank counts as missing, so an empty name or status is rejected like an absent one.
     */
    private static String requiredString(YamlConfiguration config, String path) {
        String value = config.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required key: " + path);
        }
        return value;
    }

    private static String sanitize(String taskName) {
        String normalized = taskName.toLowerCase(Locale.ROOT);
        return normalized.replaceAll("[^a-z0-9_-]", "_");
    }

    private static int chunkToBlockCenter(int chunkCoordinate) {
        // Widened to long before multiplying so large chunk coordinates cannot overflow int, and
        // results beyond int range are clamped. For example, chunk 200000000 gives 3200000008,
        // which is clamped to Integer.MAX_VALUE.
        long block = chunkCoordinate * 16L + 8L;
        if (block > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (block < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) block;
    }
}
