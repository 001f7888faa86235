/*
 * Runs named chunk pre-generation tasks, held in a concurrent map keyed by the lower-cased name,
 * and allows at most one incomplete task per world when a task is created. Each command checks the
 * task's status and world, changes its status, saves it synchronously and logs the change.
 * Starting or resuming calls pump, which polls coordinates from the task and queues a
 * region-thread request for each one. Every finished request records its result, may save
 * asynchronously, and then either pumps again or marks the task completed. start loads stored
 * tasks and schedules three repeating jobs: adaptive concurrency, console progress and periodic
 * saves.
 */
package org.bralevan.axochunks.generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bralevan.axochunks.AxoChunksSettings;
import org.bralevan.axochunks.console.ProgressLogger;
import org.bralevan.axochunks.performance.AdaptiveLoadController;
import org.bralevan.axochunks.performance.PerformanceMonitor;
import org.bralevan.axochunks.performance.PerformanceSnapshot;
import org.bralevan.axochunks.platform.ScheduledHandle;
import org.bralevan.axochunks.platform.SchedulerAdapter;
import org.bralevan.axochunks.storage.TaskStorage;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class ChunkGenerationManager {
    /**
     * Only these three statuses let startTask or resumeTask proceed; RUNNING and every other
     * status return a failure.
     */
    private static final Set<ChunkTaskStatus> STARTABLE_STATUSES = Set.of(
            ChunkTaskStatus.READY,
            ChunkTaskStatus.PAUSED,
            ChunkTaskStatus.AUTO_PAUSED);
    /**
     * matches() requires the whole name to fit, so 1 to 48 ASCII letters, digits, underscores or
     * hyphens are accepted and "my task" is rejected.
     */
    private static final String TASK_NAME_PATTERN = "[A-Za-z0-9_-]{1,48}";

    private final Plugin plugin;
    private final SchedulerAdapter scheduler;
    private final TaskStorage storage;
    private final ProgressLogger progressLogger;
    private final PerformanceMonitor performanceMonitor;
    private final AdaptiveLoadController adaptiveLoadController;
    /**
     * Keyed by normalize(name), so "Spawn" and "spawn" share one entry; a concurrent map because
     * the global, region and async jobs all read it.
     */
    private final ConcurrentHashMap<String, ChunkTask> tasks = new ConcurrentHashMap<>();
    /**
     * Handles from restartSchedulers; they are cancelled and cleared before each new schedule, so
     * no job ever runs twice.
     */
    private final List<ScheduledHandle> repeatingTasks = new CopyOnWriteArrayList<>();

    /**
     * volatile so the async and region jobs see a settings object replaced by updateSettings.
     */
    private volatile AxoChunksSettings settings;
    /**
     * Set only in shutdown; the repeating jobs and pump return at once once it is true.
     */
    private volatile boolean shuttingDown;

    public ChunkGenerationManager(
            Plugin plugin,
            SchedulerAdapter scheduler,
            TaskStorage storage,
            ProgressLogger progressLogger,
            PerformanceMonitor performanceMonitor,
            AdaptiveLoadController adaptiveLoadController,
            AxoChunksSettings settings) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.storage = storage;
        this.progressLogger = progressLogger;
        this.performanceMonitor = performanceMonitor;
        this.adaptiveLoadController = adaptiveLoadController;
        this.settings = settings;
    }

    public void start() {
        // Each task is stored under normalizedName, so a later loaded task with the same
        // normalized name replaces an earlier one.
        for (ChunkTask task : storage.loadTasks(settings.generation().initialConcurrency())) {
            tasks.put(task.normalizedName(), task);
        }

        restartSchedulers();
        // Recovery is queued on the global scheduler instead of running inside start; it checks
        // each task's world and may resume the task.
        scheduler.runGlobal(this::recoverTasks);
    }

    public void updateSettings(AxoChunksSettings settings) {
        this.settings = settings;
        this.adaptiveLoadController.updateSettings(settings);

        for (ChunkTask task : tasks.values()) {
            // Keeps existing tasks inside the new bounds: with minimum 2 and maximum 8, a
            // concurrency of 12 becomes 8 and 1 becomes 2.
            task.setCurrentConcurrency(clamp(
                    task.currentConcurrency(),
                    settings.generation().minimumConcurrency(),
                    settings.generation().maximumConcurrency()));
        }

        // Rescheduled so that new check and save intervals take effect.
        restartSchedulers();
    }

    public void shutdown() {
        // Set before the jobs are cancelled, so a job that fires during shutdown returns without
        // work.
        shuttingDown = true;
        cancelRepeatingTasks();
        long now = System.currentTimeMillis();

        for (ChunkTask task : tasks.values()) {
            // Every task is saved synchronously, finished ones included; markSaved is called only
            // when the save succeeds.
            if (storage.saveTask(task)) {
                task.markSaved(now);
            }
        }

        scheduler.cancelAll();
    }

    public TaskOperationResult createTask(String name, World world, ChunkShape shape, int radius, int centerX, int centerZ) {
        if (!name.matches(TASK_NAME_PATTERN)) {
            return TaskOperationResult.failure("El nombre solo puede usar letras, numeros, _ y - (maximo 48).");
        }
        if (radius < 0) {
            return TaskOperationResult.failure("El radio debe ser 0 o mayor.");
        }

        // The uniqueness check uses the normalized name, while the task keeps the name exactly as
        // typed.
        String normalized = normalize(name);
        if (tasks.containsKey(normalized)) {
            return TaskOperationResult.failure("Ya existe una tarea llamada " + name + ".");
        }

        // A world with any incomplete task is refused until that task stops being incomplete.
        Optional<ChunkTask> existingWorldTask = incompleteTaskForWorld(world.getUID());
        if (existingWorldTask.isPresent()) {
            return TaskOperationResult.failure(
                    "El mundo " + world.getName() + " ya tiene una tarea incompleta: " + existingWorldTask.get().name() + ".");
        }

        ChunkTask task = new ChunkTask(
                name,
                world.getName(),
                world.getUID(),
                world.getSeed(),
                centerX,
                centerZ,
                radius,
                shape,
                settings.generation().initialConcurrency(),
                System.currentTimeMillis());
        // The task stays in the map even if the save fails; only the creation log depends on
        // saveTaskNow returning true.
        tasks.put(normalized, task);

        if (saveTaskNow(task)) {
            progressLogger.created(task);
        }
        return TaskOperationResult.success("Tarea creada: " + task.name() + " (" + task.totalChunks() + " chunks, radio " + radius + " bloques).");
    }

    public TaskOperationResult startTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (!STARTABLE_STATUSES.contains(task.status())) {
            return TaskOperationResult.failure("La tarea " + task.name() + " no se puede iniciar desde estado " + task.status() + ".");
        }

        // validatedWorld may also mark the task FAILED and save it when the world's UUID or seed
        // no longer match.
        World world = validatedWorld(task);
        if (world == null) {
            return TaskOperationResult.failure("El mundo de la tarea no esta disponible o no coincide.");
        }

        // The task itself is excluded by name, so only another RUNNING or AUTO_PAUSED task in the
        // same world blocks this start.
        Optional<ChunkTask> existingWorldTask = runningTaskForWorld(task.worldUuid(), task.name());
        if (existingWorldTask.isPresent()) {
            return TaskOperationResult.failure(
                    "El mundo ya tiene una tarea en ejecucion: " + existingWorldTask.get().name() + ".");
        }

        // The status must be RUNNING before pump, because pump returns at once for any other
        // status.
        task.markRunning(System.currentTimeMillis());
        saveTaskNow(task);
        progressLogger.started(task);
        pump(task, world);
        return TaskOperationResult.success("Tarea iniciada: " + task.name() + ".");
    }

    public TaskOperationResult pauseTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (task.status() != ChunkTaskStatus.RUNNING && task.status() != ChunkTaskStatus.AUTO_PAUSED) {
            return TaskOperationResult.failure("La tarea " + task.name() + " no esta en ejecucion.");
        }

        task.markPaused(System.currentTimeMillis());
        saveTaskNow(task);
        progressLogger.paused(task);
        return TaskOperationResult.success("Tarea pausada: " + task.name() + ".");
    }

    public TaskOperationResult stopTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (task.status().isTerminal()) {
            return TaskOperationResult.failure("La tarea " + task.name() + " ya esta en estado " + task.status() + ".");
        }
        // READY and PAUSED already count as stopped, so the method reports success without saving
        // or logging.
        if (task.status() == ChunkTaskStatus.PAUSED || task.status() == ChunkTaskStatus.READY) {
            return TaskOperationResult.success("La tarea " + task.name() + " ya esta detenida.");
        }

        // Stopping uses markPaused, so a stopped task is PAUSED and can be started or resumed
        // later.
        task.markPaused(System.currentTimeMillis());
        saveTaskNow(task);
        progressLogger.stopped(task);
        return TaskOperationResult.success("Tarea detenida: " + task.name() + ".");
    }

    public TaskOperationResult stopAllTasks() {
        int stopped = 0;
        for (ChunkTask task : tasks.values()) {
            if (task.status() != ChunkTaskStatus.RUNNING && task.status() != ChunkTaskStatus.AUTO_PAUSED) {
                continue;
            }
            task.markPaused(System.currentTimeMillis());
            saveTaskNow(task);
            progressLogger.stopped(task);
            stopped++;
        }

        if (stopped == 0) {
            return TaskOperationResult.success("No hay tareas en ejecucion para detener.");
        }
        return TaskOperationResult.success("Tareas detenidas: " + stopped + ".");
    }

    public TaskOperationResult resumeTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (!STARTABLE_STATUSES.contains(task.status())) {
            return TaskOperationResult.failure("La tarea " + task.name() + " no se puede continuar desde estado " + task.status() + ".");
        }

        World world = validatedWorld(task);
        if (world == null) {
            return TaskOperationResult.failure("El mundo de la tarea no esta disponible o no coincide.");
        }

        task.markRunning(System.currentTimeMillis());
        saveTaskNow(task);
        progressLogger.resumed(task);
        pump(task, world);
        return TaskOperationResult.success("Tarea reanudada: " + task.name() + ".");
    }

    public TaskOperationResult cancelTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (task.status().isTerminal()) {
            return TaskOperationResult.failure("La tarea " + task.name() + " ya esta en estado " + task.status() + ".");
        }

        // Cancelling is allowed from any non-terminal status; requests already in flight still
        // reach completeChunk, which pumps again only while the task is RUNNING.
        task.markCancelled(System.currentTimeMillis());
        saveTaskNow(task);
        progressLogger.cancelled(task);
        return TaskOperationResult.success("Tarea cancelada: " + task.name() + ".");
    }

    public TaskOperationResult deleteTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (task.status() == ChunkTaskStatus.RUNNING || task.status() == ChunkTaskStatus.AUTO_PAUSED) {
            return TaskOperationResult.failure("Pausa o cancela la tarea antes de eliminarla.");
        }

        // The task leaves the map before the file delete, so a failed delete still removes it from
        // memory.
        tasks.remove(task.normalizedName());
        if (storage.deleteTask(task.name())) {
            progressLogger.deleted(task.name());
            return TaskOperationResult.success("Tarea eliminada: " + task.name() + ".");
        }
        return TaskOperationResult.failure("No se pudo eliminar el archivo de la tarea " + task.name() + ".");
    }

    public Optional<ChunkTask> findTask(String name) {
        return Optional.ofNullable(task(name));
    }

    /**
     * Returns a sorted, unmodifiable list built from a snapshot of the map, not a live view.
     */
    public Collection<ChunkTask> tasks() {
        return tasks.values().stream()
                .sorted(Comparator.comparing(ChunkTask::normalizedName))
                .toList();
    }

    public List<String> taskNames() {
        return tasks.values().stream()
                .map(ChunkTask::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public PerformanceSnapshot lastPerformanceSnapshot() {
        // Before any sample exists, one is taken with no task instead of reading lastSnapshot.
        if (!performanceMonitor.hasSampled()) {
            return performanceMonitor.sample(null);
        }
        return performanceMonitor.lastSnapshot();
    }

    private void recoverTasks() {
        for (ChunkTask task : tasks.values()) {
            // The status is read before validatedWorld and restoreAutoResumeState can change it.
            ChunkTaskStatus originalStatus = task.status();
            if (originalStatus.isTerminal()) {
                continue;
            }

            World world = validatedWorld(task);
            if (world == null) {
                // validatedWorld may already have marked the task FAILED; only a still
                // non-terminal task whose world is missing is paused and saved.
                if (!task.status().isTerminal()) {
                    task.markPaused(System.currentTimeMillis());
                    saveTaskNow(task);
                }
                continue;
            }

            task.restoreAutoResumeState();
            // A task is resumed only when resumeAfterRestart is on and it was RUNNING or
            // AUTO_PAUSED before the restart; any other task keeps its restored status.
            if (settings.storage().resumeAfterRestart()
                    && (originalStatus == ChunkTaskStatus.RUNNING || originalStatus == ChunkTaskStatus.AUTO_PAUSED)) {
                task.markRunning(System.currentTimeMillis());
                progressLogger.resumed(task);
                pump(task, world);
            }
        }
    }

    private void restartSchedulers() {
        cancelRepeatingTasks();
        // For example, 5 seconds gives 100 ticks, and 0 seconds gives 1 tick because
        // secondsToTicks never returns less than 1.
        long adaptiveTicks = secondsToTicks(settings.adaptivePerformance().checkIntervalSeconds());
        repeatingTasks.add(scheduler.runGlobalRepeating(this::runAdaptiveCheck, adaptiveTicks, adaptiveTicks));
        // Runs every 20 ticks; each task's own interval is enforced by shouldLogProgress.
        repeatingTasks.add(scheduler.runGlobalRepeating(this::runProgressCheck, 20L, 20L));
        // Saves run off the main thread on a wall-clock interval in seconds, not in ticks.
        repeatingTasks.add(scheduler.runAsyncRepeating(
                this::runStorageCheck,
                settings.storage().saveEverySeconds(),
                settings.storage().saveEverySeconds(),
                TimeUnit.SECONDS));
    }

    private void cancelRepeatingTasks() {
        for (ScheduledHandle handle : repeatingTasks) {
            handle.cancel();
        }
        repeatingTasks.clear();
    }

    private void runAdaptiveCheck() {
        if (shuttingDown || tasks.isEmpty()) {
            return;
        }

        // The list is created only when a first active task is found, so a pass with no active
        // task allocates nothing.
        List<ChunkTask> active = null;
        for (ChunkTask task : tasks.values()) {
            ChunkTaskStatus status = task.status();
            if (status != ChunkTaskStatus.RUNNING && status != ChunkTaskStatus.AUTO_PAUSED) {
                continue;
            }
            if (active == null) {
                active = new ArrayList<>();
            }
            active.add(task);
        }

        if (active == null || active.isEmpty()) {
            return;
        }

        // Only the first active task gets a full sample; every other task gets snapshotWithTask,
        // which builds on that sample.
        PerformanceSnapshot baseSnapshot = performanceMonitor.sample(active.getFirst());
        for (int i = 0; i < active.size(); i++) {
            ChunkTask task = active.get(i);
            PerformanceSnapshot snapshot = i == 0 ? baseSnapshot : performanceMonitor.snapshotWithTask(task);
            long now = System.currentTimeMillis();
            ChunkTaskStatus beforeStatus = task.status();
            int beforeConcurrency = task.currentConcurrency();
            adaptiveLoadController.evaluate(task, snapshot, now).ifPresent(progressLogger::adaptation);
            // The task is saved off-thread only when the controller changed its status or its
            // concurrency.
            if (task.status() != beforeStatus || task.currentConcurrency() != beforeConcurrency) {
                saveTaskAsync(task);
            }
            // A task that is RUNNING after evaluation, including one the controller has just
            // resumed, is pumped again so newly allowed requests get queued.
            if (task.status() == ChunkTaskStatus.RUNNING) {
                World world = Bukkit.getWorld(task.worldUuid());
                if (world != null) {
                    pump(task, world);
                }
            }
        }
    }

    private void runProgressCheck() {
        if (shuttingDown || tasks.isEmpty() || !settings.consoleProgress().enabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Seconds to milliseconds, for example 30 becomes 30000.
        long interval = settings.consoleProgress().intervalSeconds() * 1000L;
        PerformanceSnapshot snapshot = null;
        for (ChunkTask task : tasks.values()) {
            ChunkTaskStatus status = task.status();
            if ((status != ChunkTaskStatus.RUNNING && status != ChunkTaskStatus.AUTO_PAUSED)
                    || !task.shouldLogProgress(now, interval)) {
                continue;
            }
            if (snapshot == null) {
                // The last snapshot is fetched at most once per pass, and only when some task
                // actually logs.
                snapshot = performanceMonitor.lastSnapshot();
            }
            progressLogger.progress(task, snapshot);
        }
    }

    private void runStorageCheck() {
        if (shuttingDown || tasks.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        long saveEveryMillis = settings.storage().saveEverySeconds() * 1000L;
        for (ChunkTask task : tasks.values()) {
            // Only incomplete tasks are saved, and only when shouldSave reports that enough chunks
            // or time have passed since the last save.
            if (task.status().isIncomplete() && task.shouldSave(now, settings.storage().saveEveryChunks(), saveEveryMillis)) {
                if (storage.saveTask(task)) {
                    task.markSaved(now);
                }
            }
        }
    }

    // Schedules chunk requests until the task hands out no further coordinate.
    private void pump(ChunkTask task, World world) {
        if (shuttingDown || task.status() != ChunkTaskStatus.RUNNING) {
            return;
        }

        // Loops until the task hands out no coordinate; completeIfFinished then marks completion
        // only if isGenerationComplete, so an empty poll alone does not finish the task.
        while (true) {
            // The start time goes through to completeChunk, which uses it to measure how long the
            // request took.
            long startedNanos = System.nanoTime();
            Optional<ChunkCoordinate> next = task.pollNextChunk(startedNanos);
            if (next.isEmpty()) {
                completeIfFinished(task);
                return;
            }

            ChunkCoordinate coordinate = next.get();
            scheduler.runRegion(world, coordinate.x(), coordinate.z(), () -> requestChunk(task, world, coordinate, startedNanos));
        }
    }

    private void requestChunk(ChunkTask task, World world, ChunkCoordinate coordinate, long startedNanos) {
        try {
            boolean urgent;
            try {
                // Urgent requests are used only when the setting is on and no player is online; an
                // UnsupportedOperationException from the player lookup falls back to a normal
                // request.
                urgent = settings.generation().urgentRequestsWhenEmpty() && Bukkit.getOnlinePlayers().isEmpty();
            } catch (UnsupportedOperationException ignored) {
                urgent = false;
            }
            // The chunk is generated if missing, and completion is sent back to that chunk's
            // region thread before completeChunk runs.
            world.getChunkAtAsync(coordinate.x(), coordinate.z(), true, urgent)
                    .whenComplete((chunk, throwable) -> scheduler.runRegion(world, coordinate.x(), coordinate.z(), () ->
                            completeChunk(task, world, coordinate, chunk, throwable, startedNanos)));
        } catch (RuntimeException exception) {
            // A synchronous throw is recorded as a failure with a null chunk.
            completeChunk(task, world, coordinate, null, exception, startedNanos);
        }
    }

    private void completeChunk(ChunkTask task, World world, ChunkCoordinate coordinate, Chunk chunk, Throwable throwable, long startedNanos) {
        // Success needs both no throwable and a non-null chunk.
        boolean success = throwable == null && chunk != null;
        if (success) {
            safeUnload(world, coordinate);
        }

        long duration = System.nanoTime() - startedNanos;
        // When recordResult does not count the result, the warning and the save check below are
        // skipped.
        boolean counted = task.recordResult(coordinate, success, duration);
        if (!success && counted) {
            long failures = task.failedChunks();
            // Logs the first failure and then every 100th, for example the 100th and 200th, to
            // limit log volume.
            if (failures == 1L || failures % 100L == 0L) {
                plugin.getLogger().warning("Fallo generando chunk " + coordinate.x() + "," + coordinate.z() + " en tarea " + task.name() + ".");
            }
        }

        long now = System.currentTimeMillis();
        if (counted && task.shouldSave(now, settings.storage().saveEveryChunks(), settings.storage().saveEverySeconds() * 1000L)) {
            saveTaskAsync(task);
        }

        // Completion is checked first, so a finished task is never pumped again.
        if (task.isGenerationComplete()) {
            completeIfFinished(task);
            return;
        }
        if (task.status() == ChunkTaskStatus.RUNNING) {
            pump(task, world);
        }
    }

    // Requests an unload only when nothing else keeps the chunk loaded.
    private void safeUnload(World world, ChunkCoordinate coordinate) {
        try {
            if (!world.isChunkLoaded(coordinate.x(), coordinate.z())) {
                return;
            }
            if (!world.getPlayersSeeingChunk(coordinate.x(), coordinate.z()).isEmpty()) {
                return;
            }
            if (world.isChunkForceLoaded(coordinate.x(), coordinate.z())) {
                return;
            }
            if (!world.getPluginChunkTickets(coordinate.x(), coordinate.z()).isEmpty()) {
                return;
            }
            // Only asks the server to unload the chunk; the unload itself is not immediate.
            world.unloadChunkRequest(coordinate.x(), coordinate.z());
        } catch (RuntimeException exception) {
            // Failures are logged at FINE level only, since an unload is not needed for progress.
            plugin.getLogger().log(Level.FINE, "No se pudo solicitar descarga de chunk.", exception);
        }
    }

    private void completeIfFinished(ChunkTask task) {
        if (!task.isGenerationComplete()) {
            return;
        }
        // Saving and logging happen only when markCompleted reports a change, so repeated calls do
        // not duplicate them.
        if (task.markCompleted(System.currentTimeMillis())) {
            saveTaskAsync(task);
            progressLogger.completed(task);
        }
    }

    private World validatedWorld(ChunkTask task) {
        // The world is looked up by UUID first; if that fails, a world loaded under the same name
        // with a different UUID marks the task FAILED, while no world at all just returns null.
        World world = Bukkit.getWorld(task.worldUuid());
        if (world == null) {
            World byName = Bukkit.getWorld(task.worldName());
            if (byName != null && !byName.getUID().equals(task.worldUuid())) {
                task.markFailed(System.currentTimeMillis());
                progressLogger.importantError("UUID de mundo no coincide para la tarea " + task.name() + ".", null);
                saveTaskNow(task);
            }
            return null;
        }
        // A seed mismatch also marks the task FAILED, so a regenerated world is not filled under
        // an old task.
        if (world.getSeed() != task.worldSeed()) {
            task.markFailed(System.currentTimeMillis());
            progressLogger.importantError("Semilla de mundo no coincide para la tarea " + task.name() + ".", null);
            saveTaskNow(task);
            return null;
        }
        return world;
    }

    private boolean saveTaskNow(ChunkTask task) {
        // The timestamp is taken before the synchronous save and recorded only if the save
        // succeeds.
        long now = System.currentTimeMillis();
        boolean saved = storage.saveTask(task);
        if (saved) {
            task.markSaved(now);
        }
        return saved;
    }

    private void saveTaskAsync(ChunkTask task) {
        scheduler.runAsync(() -> {
            // The timestamp is taken when the async job runs, not when it is queued.
            long now = System.currentTimeMillis();
            if (storage.saveTask(task)) {
                task.markSaved(now);
            }
        });
    }

    private Optional<ChunkTask> incompleteTaskForWorld(UUID worldUuid) {
        // Returns the first match in map iteration order, which is not sorted.
        return tasks.values().stream()
                .filter(task -> task.worldUuid().equals(worldUuid))
                .filter(task -> task.status().isIncomplete())
                .findFirst();
    }

    private Optional<ChunkTask> runningTaskForWorld(UUID worldUuid, String excludingTaskName) {
        return tasks.values().stream()
                .filter(task -> task.worldUuid().equals(worldUuid))
                .filter(task -> !task.name().equalsIgnoreCase(excludingTaskName))
                .filter(task -> task.status() == ChunkTaskStatus.RUNNING || task.status() == ChunkTaskStatus.AUTO_PAUSED)
                .findFirst();
    }

    private ChunkTask task(String name) {
        return tasks.get(normalize(name));
    }

    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static long secondsToTicks(int seconds) {
        // For example, 3 seconds gives 60 ticks, and 0 or a negative value gives 1.
        return Math.max(1L, seconds * 20L);
    }

    private static int clamp(int value, int min, int max) {
        // If min is greater than max, min wins, because Math.max is applied last.
        return Math.max(min, Math.min(max, value));
    }
}
