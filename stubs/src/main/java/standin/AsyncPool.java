// Stand-in server part: the async scheduler, on a small pool of daemon threads.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Accepts a null or disabled owning plugin, unlike Paper, which throws before scheduling such a
 * task.
 */
final class AsyncPool implements AsyncScheduler {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Async Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        Task task = new Task(plugin, body, false);
        tasks.add(task);
        task.future = executor.submit(task);
        return task;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long initialDelay, long period, TimeUnit unit) {
        Task task = new Task(plugin, body, true);
        tasks.add(task);
        task.future = executor.scheduleAtFixedRate(task, initialDelay, period, unit);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).toList().forEach(Task::cancel);
    }

    /**
     * Lets tasks already submitted finish, such as a last save, and drops the repeating ones.
     */
    void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(10L, TimeUnit.SECONDS);
    }

    private final class Task implements ScheduledTask, Runnable {
        private final Plugin owner;
        private final Consumer<ScheduledTask> body;
        private final boolean repeating;
        private volatile Future<?> future;
        private volatile boolean cancelled;

        private Task(Plugin owner, Consumer<ScheduledTask> body, boolean repeating) {
            this.owner = owner;
            this.body = body;
            this.repeating = repeating;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.accept(this);
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            } finally {
                if (!repeating) {
                    tasks.remove(this);
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
            Future<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }
}
