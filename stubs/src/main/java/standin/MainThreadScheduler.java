// Stand-in server part: the main thread's task queue. Global and region tasks both run on it, as
// on a single-threaded server; each tick runs the tasks that are due.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

final class MainThreadScheduler implements GlobalRegionScheduler, RegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, true, task, 1L, 0L);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, true, task, initialDelayTicks, periodTicks);
    }

    /**
     * The world and chunk coordinates are ignored, so the task runs on the one main thread and not
     * on the region that owns that chunk, as it would on Folia.
     */
    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return schedule(plugin, false, task, 1L, 0L);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.global && task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /**
     * Called once a tick on the main thread; tasks scheduled while it runs are due next tick.
     */
    void runDue() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                if (task.cancelled) {
                    iterator.remove();
                } else if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0L) {
                        task.nextTick += task.period;
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (!task.cancelled) {
                try {
                    task.body.accept(task);
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * A delay below one tick becomes one, and a period of zero or less means a single run, where
     * Paper's runAtFixedRate throws IllegalArgumentException instead.
     */
    private synchronized ScheduledTask schedule(Plugin owner, boolean global, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(owner, global, body, period, currentTick + Math.max(1L, delay));
        tasks.add(task);
        return task;
    }

    private static final class Task implements ScheduledTask {
        private final Plugin owner;
        private final boolean global;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin owner, boolean global, Consumer<ScheduledTask> body, long period, long nextTick) {
            this.owner = owner;
            this.global = global;
            this.body = body;
            this.period = period;
            this.nextTick = nextTick;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
