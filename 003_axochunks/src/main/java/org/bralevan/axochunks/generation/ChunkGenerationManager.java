/*
 * Runs and persists world pre-generation tasks by loading them from storage, accepting create,
 * start, pause, stop, resume, cancel and delete commands, and issuing async chunk loads through
 * the platform scheduler. Commands change a task's status, save it and then call pump, which polls
 * coordinates from the task and sends each one to the region scheduler. There, requestChunk asks
 * the world for the chunk and completeChunk records the result, may unload the chunk, saves, and
 * calls pump again so work keeps flowing. Three repeating jobs run alongside: adaptive load tuning
 * with re-pumping, console progress and periodic saving. All of them share the task map and the
 * volatile settings and shutdown flag.
 */
package org.bralevan.axochunks.generation;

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
     * Statuses from which startTask and resumeTask accept a task; RUNNING is absent, so starting
     * an already running task is rejected.
     */
    private static final Set<ChunkTaskStatus> STARTABLE_STATUSES = Set.of(
            ChunkTaskStatus.READY,
            ChunkTaskStatus.PAUSED,
            ChunkTaskStatus.AUTO_PAUSED
    );
    /**
     * Only ASCII letters, digits, underscore and hyphen, 1 to 48 characters: "Mundo_1" passes,
     * while an empty name, a name with a space or a 49-character name fails.
     */
    private static final String TASK_NAME_PATTERN = "[A-Za-z0-9_-]{1,48}";

    private final Plugin plugin;
    private final SchedulerAdapter scheduler;
    private final TaskStorage storage;
    private final ProgressLogger progressLogger;
    private final PerformanceMonitor performanceMonitor;
    private final AdaptiveLoadController adaptiveLoadController;
    /**
     * Keyed by the lower-cased name, so "MyTask" and "mytask" are the same entry; read from
     * global, region and async threads, hence concurrent.
     */
    private final ConcurrentHashMap<String, ChunkTask> tasks = new ConcurrentHashMap<>();
    /**
     * Handles of the three repeating jobs started by restartSchedulers; cleared on cancel so a
     * restart never leaves duplicates running.
     */
    private final List<ScheduledHandle> repeatingTasks = new CopyOnWriteArrayList<>();

    /**
     * Volatile because updateSettings replaces it while the async storage job and region callbacks
     * read it.
     */
    private volatile AxoChunksSettings settings;
    /**
     * Once set, pump and the periodic jobs return early, so late chunk callbacks stop issuing new
     * requests.
     */
    private volatile boolean shuttingDown;

    public ChunkGenerationManager(
            Plugin plugin,
            SchedulerAdapter scheduler,
            TaskStorage storage,
            ProgressLogger progressLogger,
            PerformanceMonitor performanceMonitor,
            AdaptiveLoadController adaptiveLoadController,
            AxoChunksSettings settings
    ) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.storage = storage;
        this.progressLogger = progressLogger;
        this.performanceMonitor = performanceMonitor;
        this.adaptiveLoadController = adaptiveLoadController;
        this.settings = settings;
    }

    public void start() {
        // Loaded tasks get the current initial concurrency as their starting value before they are
        // indexed by normalized name.
        for (ChunkTask task : storage.loadTasks(settings.generation().initialConcurrency())) {
            tasks.put(task.normalizedName(), task);
        }
        restartSchedulers();
        // Recovery is deferred to the global scheduler, so the world checks and auto-resume run
        // there.
        scheduler.runGlobal(this::recoverTasks);
    }

    public void updateSettings(AxoChunksSettings settings) {
        this.settings = settings;
        adaptiveLoadController.updateSettings(settings);
        for (ChunkTask task : tasks.values()) {
            // Keeps each task's concurrency inside the new bounds, e.g. 12 with min 2 and max 8
            // becomes 8, and 1 becomes 2.
            task.setCurrentConcurrency(clamp(
                    task.currentConcurrency(),
                    settings.generation().minimumConcurrency(),
                    settings.generation().maximumConcurrency()
            ));
        }
        // Restarting is required because the repeating intervals were read from the old settings
        // when the jobs were created.
        restartSchedulers();
    }

    public void shutdown() {
        // Set before anything else so callbacks still in flight see it and stop pumping while
        // tasks are being saved.
        shuttingDown = true;
        cancelRepeatingTasks();
        long now = System.currentTimeMillis();
        for (ChunkTask task : tasks.values()) {
            // Saves every task synchronously, terminal ones included, and stamps the save time
            // only when storage reports success.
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

        String normalized = normalize(name);
        if (tasks.containsKey(normalized)) {
            return TaskOperationResult.failure("Ya existe una tarea llamada " + name + ".");
        }

        // At most one incomplete task per world; a completed or cancelled task in the same world
        // does not block creation.
        Optional<ChunkTask> existingWorldTask = incompleteTaskForWorld(world.getUID());
        if (existingWorldTask.isPresent()) {
            return TaskOperationResult.failure(
                    "El mundo " + world.getName() + " ya tiene una tarea incompleta: "
                            + existingWorldTask.get().name() + "."
            );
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
                System.currentTimeMillis()
        );

        // The task is kept in memory even if the first save fails; only the created log line
        // depends on that save.
        tasks.put(normalized, task);
        if (saveTaskNow(task)) {
            progressLogger.created(task);
        }
        return TaskOperationResult.success("Tarea creada: " + task.name()
            + " (" + task.totalChunks() + " chunks, radio " + radius + " bloques).");
    }

    public TaskOperationResult startTask(String name) {
        ChunkTask task = task(name);
        if (task == null) {
            return TaskOperationResult.failure("No existe la tarea " + name + ".");
        }
        if (!STARTABLE_STATUSES.contains(task.status())) {
            return TaskOperationResult.failure("La tarea " + task.name() + " no se puede iniciar desde estado " + task.status() + ".");
        }

        World world = validatedWorld(task);
        if (world == null) {
            return TaskOperationResult.failure("El mundo de la tarea no esta disponible o no coincide.");
        }

        // Excludes this task itself so that one AUTO_PAUSED task does not block itself; any other
        // running or auto-paused task in the same world does.
        Optional<ChunkTask> existingWorldTask = runningTaskForWorld(task.worldUuid(), task.name());
        if (existingWorldTask.isPresent()) {
            return TaskOperationResult.failure("El mundo ya tiene una tarea en ejecucion: " + existingWorldTask.get().name() + ".");
        }

        // Status is set to running and saved before pump, because pump returns at once unless the
        // status is RUNNING.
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
        // AUTO_PAUSED also counts as in execution here, so an adaptively paused task can be paused
        // manually.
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
        // Stopping an already stopped task counts as success without saving, unlike pauseTask,
        // which fails on these statuses.
        if (task.status() == ChunkTaskStatus.PAUSED || task.status() == ChunkTaskStatus.READY) {
            return TaskOperationResult.success("La tarea " + task.name() + " ya esta detenida.");
        }

        // Stop uses the same paused state as pause; the two differ only in which statuses they
        // accept and in the log line.
        task.markPaused(System.currentTimeMillis());
        saveTaskNow(task);
        progressLogger.stopped(task);
        return TaskOperationResult.success("Tarea detenida: " + task.name() + ".");
    }

    public TaskOperationResult stopAllTasks() {
        int stopped = 0;
        for (ChunkTask task : tasks.values()) {
            // Same status filter as pauseTask, and each stopped task is saved on its own,
            // synchronously.
            if (task.status() == ChunkTaskStatus.RUNNING || task.status() == ChunkTaskStatus.AUTO_PAUSED) {
                task.markPaused(System.currentTimeMillis());
                saveTaskNow(task);
                progressLogger.stopped(task);
                stopped++;
            }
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
        // Unlike startTask, this path does not check for another running task in the same world
        // before pumping.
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

        // In-flight chunk callbacks still complete, but pump stops issuing new requests once the
        // status is no longer RUNNING.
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
        // Only running or auto-paused tasks are refused; paused, ready and terminal tasks can be
        // deleted.
        if (task.status() == ChunkTaskStatus.RUNNING || task.status() == ChunkTaskStatus.AUTO_PAUSED) {
            return TaskOperationResult.failure("Pausa o cancela la tarea antes de eliminarla.");
        }

        // Removed from memory before the file is deleted, so a failed file deletion still leaves
        // the task gone until the next load.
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

    public Collection<ChunkTask> tasks() {
        // Returns a sorted snapshot list, so callers never iterate the live map.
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
        return performanceMonitor.lastSnapshot();
    }

    /**
     * Runs once after start on the global scheduler, checking each non-terminal task's world and
     * optionally resuming it.
     */
    private void recoverTasks() {
        for (ChunkTask task : tasks.values()) {
            ChunkTaskStatus originalStatus = task.status();
            if (originalStatus.isTerminal()) {
                continue;
            }

            World world = validatedWorld(task);
            if (world == null) {
                // Status is read again because validatedWorld may already have called markFailed
                // on this task.
                if (!task.status().isTerminal()) {
                    task.markPaused(System.currentTimeMillis());
                    saveTaskNow(task);
                }
                continue;
            }

            // Called for every task whose world validated, whether or not it is resumed below.
            task.restoreAutoResumeState();
            // Only tasks saved as running or auto-paused resume, and only when restart resume is
            // enabled; others keep their stored status.
            boolean shouldAutoResume = settings.storage().resumeAfterRestart()
                    && (originalStatus == ChunkTaskStatus.RUNNING || originalStatus == ChunkTaskStatus.AUTO_PAUSED);
            if (shouldAutoResume) {
                task.markRunning(System.currentTimeMillis());
                progressLogger.resumed(task);
                pump(task, world);
            }
        }
    }

    private void restartSchedulers() {
        cancelRepeatingTasks();
        // Interval in seconds becomes server ticks, for example 5 seconds gives 100 ticks.
        long adaptiveTicks = secondsToTicks(settings.adaptivePerformance().checkIntervalSeconds());
        repeatingTasks.add(scheduler.runGlobalRepeating(this::runAdaptiveCheck, adaptiveTicks, adaptiveTicks));
        // Progress is checked every 20 ticks, about once per second at the normal tick rate; the
        // configured interval is applied per task in runProgressCheck.
        repeatingTasks.add(scheduler.runGlobalRepeating(this::runProgressCheck, 20L, 20L));
        // Storage uses wall-clock seconds on an async thread, unlike the two tick-based global
        // jobs.
        repeatingTasks.add(scheduler.runAsyncRepeating(
                this::runStorageCheck,
                settings.storage().saveEverySeconds(),
                settings.storage().saveEverySeconds(),
                TimeUnit.SECONDS
        ));
    }

    private void cancelRepeatingTasks() {
        for (ScheduledHandle handle : repeatingTasks) {
            handle.cancel();
        }
        repeatingTasks.clear();
    }

    private void runAdaptiveCheck() {
        if (shuttingDown) {
            return;
        }

        // Auto-paused tasks are evaluated too, so the controller can bring them back to running.
        List<ChunkTask> active = tasks.values().stream()
                .filter(task -> task.status() == ChunkTaskStatus.RUNNING || task.status() == ChunkTaskStatus.AUTO_PAUSED)
                .toList();
        if (active.isEmpty()) {
            // Sampling still happens with no active task, which keeps the monitor's last snapshot
            // current for lastPerformanceSnapshot.
            performanceMonitor.sample(null);
            return;
        }

        // Only the first task triggers a full sample; each later task gets a snapshot built by
        // snapshotWithTask.
        PerformanceSnapshot baseSnapshot = performanceMonitor.sample(active.getFirst());
        for (int i = 0; i < active.size(); i++) {
            ChunkTask task = active.get(i);
            PerformanceSnapshot snapshot = i == 0 ? baseSnapshot : performanceMonitor.snapshotWithTask(task);
            long now = System.currentTimeMillis();
            ChunkTaskStatus beforeStatus = task.status();
            int beforeConcurrency = task.currentConcurrency();
            adaptiveLoadController.evaluate(task, snapshot, now).ifPresent(progressLogger::adaptation);
            // Saves asynchronously only when evaluate changed the status or concurrency, so
            // unchanged tasks cause no disk write.
            if (task.status() != beforeStatus || task.currentConcurrency() != beforeConcurrency) {
                saveTaskAsync(task);
            }
            if (task.status() == ChunkTaskStatus.RUNNING) {
                // Looked up by UUID only, without the seed check of validatedWorld; a missing
                // world just skips pumping for this round.
                World world = Bukkit.getWorld(task.worldUuid());
                if (world != null) {
                    pump(task, world);
                }
            }
        }
    }

    private void runProgressCheck() {
        if (shuttingDown || !settings.consoleProgress().enabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Configured seconds converted to milliseconds for shouldLogProgress, e.g. 30 gives 30000.
        long interval = settings.consoleProgress().intervalSeconds() * 1000L;
        PerformanceSnapshot snapshot = performanceMonitor.lastSnapshot();
        for (ChunkTask task : tasks.values()) {
            ChunkTaskStatus status = task.status();
            if ((status == ChunkTaskStatus.RUNNING || status == ChunkTaskStatus.AUTO_PAUSED)
                    && task.shouldLogProgress(now, interval)) {
                progressLogger.progress(task, snapshot);
            }
        }
    }

    private void runStorageCheck() {
        if (shuttingDown) {
            return;
        }

        long now = System.currentTimeMillis();
        // The same saveEverySeconds value sets both this job's period and the per-task time
        // threshold passed to shouldSave.
        long saveEveryMillis = settings.storage().saveEverySeconds() * 1000L;
        for (ChunkTask task : tasks.values()) {
            // Only incomplete tasks are saved here; terminal tasks were saved when they changed
            // state.
            if (task.status().isIncomplete() && task.shouldSave(now, settings.storage().saveEveryChunks(), saveEveryMillis)) {
                if (storage.saveTask(task)) {
                    task.markSaved(now);
                }
            }
        }
    }

    private void pump(ChunkTask task, World world) {
        if (shuttingDown || task.status() != ChunkTaskStatus.RUNNING) {
            return;
        }

        // Keeps polling until pollNextChunk returns empty, so how many requests run at once is
        // decided entirely by the task.
        while (true) {
            long startedNanos = System.nanoTime();
            Optional<ChunkCoordinate> next = task.pollNextChunk(startedNanos);
            if (next.isEmpty()) {
                // An empty poll can mean either no coordinates are left or none may be issued yet;
                // completeIfFinished only acts in the first case.
                completeIfFinished(task);
                return;
            }

            ChunkCoordinate coordinate = next.get();
            // The start time travels with the request so the recorded duration covers scheduling,
            // generation and the return hop.
            scheduler.runRegion(world, coordinate.x(), coordinate.z(), () -> requestChunk(task, world, coordinate, startedNanos));
        }
    }

    private void requestChunk(ChunkTask task, World world, ChunkCoordinate coordinate, long startedNanos) {
        try {
            boolean urgent;
            // If reading online players throws UnsupportedOperationException, the request is made
            // as non-urgent.
            try {
                urgent = settings.generation().urgentRequestsWhenEmpty() && Bukkit.getOnlinePlayers().isEmpty();
            } catch (UnsupportedOperationException ignored) {
                urgent = false;
            }
            // The completion handler is sent back to the chunk's region, so completeChunk and any
            // further pump run there and not on the loader thread.
            world.getChunkAtAsync(coordinate.x(), coordinate.z(), true, urgent)
                    .whenComplete((chunk, throwable) -> scheduler.runRegion(
                            world,
                            coordinate.x(),
                            coordinate.z(),
                            () -> completeChunk(task, world, coordinate, chunk, throwable, startedNanos)
                    ));
        } catch (RuntimeException exception) {
            // A synchronous throw is handled as a failed chunk right away, so the task's in-flight
            // count is still settled.
            completeChunk(task, world, coordinate, null, exception, startedNanos);
        }
    }

    private void completeChunk(
            ChunkTask task,
            World world,
            ChunkCoordinate coordinate,
            Chunk chunk,
            Throwable throwable,
            long startedNanos
    ) {
        // A null chunk without an exception also counts as a failure.
        boolean success = throwable == null && chunk != null;
        if (success) {
            safeUnload(world, coordinate);
        }

        long duration = System.nanoTime() - startedNanos;
        // Warnings and saves below only happen when recordResult reports the result was counted.
        boolean counted = task.recordResult(coordinate, success, duration);
        if (!success && counted) {
            long failures = task.failedChunks();
            // Limits warnings to the first failure and every hundredth: 1, 100, 200 and so on.
            if (failures == 1L || failures % 100L == 0L) {
                plugin.getLogger().warning(
                        "Fallo generando chunk " + coordinate.x() + "," + coordinate.z()
                                + " en tarea " + task.name() + "."
                );
            }
        }

        long now = System.currentTimeMillis();
        if (counted && task.shouldSave(now, settings.storage().saveEveryChunks(), settings.storage().saveEverySeconds() * 1000L)) {
            saveTaskAsync(task);
        }

        // Checked before the status test, so the final result completes the task even when it is
        // no longer running.
        if (task.isGenerationComplete()) {
            completeIfFinished(task);
            return;
        }

        if (task.status() == ChunkTaskStatus.RUNNING) {
            pump(task, world);
        }
    }

    /**
     * Asks the world to unload a generated chunk only if it is loaded, no player sees it, it is
     * not force-loaded and no plugin holds a ticket; any error is logged at FINE.
     */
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
            world.unloadChunkRequest(coordinate.x(), coordinate.z());
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.FINE, "No se pudo solicitar descarga de chunk.", exception);
        }
    }

    /**
     * Can be called from both pump and completeChunk; markCompleted's return value makes the save
     * and log happen only once.
     */
    private void completeIfFinished(ChunkTask task) {
        if (!task.isGenerationComplete()) {
            return;
        }
        if (task.markCompleted(System.currentTimeMillis())) {
            saveTaskAsync(task);
            progressLogger.completed(task);
        }
    }

    /**
     * Returns the task's world only when its UUID resolves and its seed matches; it returns null
     * otherwise.
     */
    private World validatedWorld(ChunkTask task) {
        World world = Bukkit.getWorld(task.worldUuid());
        if (world == null) {
            World byName = Bukkit.getWorld(task.worldName());
            // A same-named world with another UUID fails the task; if no world has that name, the
            // task is left as it is and only null is returned.
            if (byName != null && !byName.getUID().equals(task.worldUuid())) {
                task.markFailed(System.currentTimeMillis());
                progressLogger.importantError("UUID de mundo no coincide para la tarea " + task.name() + ".", null);
                saveTaskNow(task);
            }
            return null;
        }
        // A changed seed means the world is not the one the task was planned for, so the task is
        // failed instead of paused.
        if (world.getSeed() != task.worldSeed()) {
            task.markFailed(System.currentTimeMillis());
            progressLogger.importantError("Semilla de mundo no coincide para la tarea " + task.name() + ".", null);
            saveTaskNow(task);
            return null;
        }
        return world;
    }

    private boolean saveTaskNow(ChunkTask task) {
        // The time is taken before writing, so markSaved records when the save began.
        long now = System.currentTimeMillis();
        boolean saved = storage.saveTask(task);
        if (saved) {
            task.markSaved(now);
        }
        return saved;
    }

    private void saveTaskAsync(ChunkTask task) {
        // Same as saveTaskNow but off the calling thread, for callers on region or global threads.
        scheduler.runAsync(() -> {
            long now = System.currentTimeMillis();
            if (storage.saveTask(task)) {
                task.markSaved(now);
            }
        });
    }

    private Optional<ChunkTask> incompleteTaskForWorld(UUID worldUuid) {
        return tasks.values().stream()
                .filter(task -> task.worldUuid().equals(worldUuid))
                .filter(task -> task.status().isIncomplete())
                .findFirst();
    }

    /**
     * The name comparison ignores case, matching how the map keys are normalized.
     */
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

    /**
     * Locale.ROOT keeps lower-casing the same whatever the server's default locale.
     */
    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static long secondsToTicks(int seconds) {
        // At least one tick is returned: 0 seconds gives 1, not 0, so the repeating job still has
        // a positive interval.
        return Math.max(1L, seconds * 20L);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
