// Stand-in for a server's scheduler, not a real server: a tick counter, sync tasks run on tick(), async ones on a pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.id = nextId++;
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int nextId = 1;

    /** One server tick: every sync task that is due runs, in the order it was scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.WARNING, "Task " + t.id + " threw " + e, e);
            }
            synchronized (this) {
                if (t.period > 0) t.next = tick + t.period;
                else t.cancelled = true;
            }
        }
    }

    /**
     * No plug-in checks here: Bukkit throws for a null or disabled plug-in, while this takes any,
     * null included.
     */
    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        synchronized (this) {
            t = new Task(plugin, task, 0, -1);
        }
        pool.execute(() -> {
            if (!t.cancelled) task.run();
        });
        return t;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        // Async tasks are never in this list, so they are not cancelled, unlike Bukkit, which
        // cancels a plug-in's pending async tasks too.
        for (Task t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** Lets running async tasks finish, for up to the given milliseconds. */
    void shutdown(long millis) throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
