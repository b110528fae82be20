/*
 * Wraps one fixed pool of four daemon threads whose work queue is a PriorityBlockingQueue, so
 * tasks waiting for a free thread are taken by rank, not by arrival. execute wraps each task in an
 * Entry that carries its rank and a number from the shared sequence counter. Entry.compareTo
 * orders by rank, then by that number, which keeps submission order among equal ranks. A task that
 * starts at once on a new or idle thread skips the queue, so ordering only applies while all four
 * threads are busy.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks on worker threads. Waiting tasks start by priority ({@link PriorityTask#getPriority},
 * lower first; plain Runnables rank {@link Priority#LOW}), and in the order given within a
 * priority.
 */
public class TaskExecutor {
    /**
     * Core and maximum size are both this count; with an unbounded queue the pool never grows past
     * it.
     */
    private static final int THREADS = 4;
    private static TaskExecutor instance;

    private final ThreadPoolExecutor executor;
    /**
     * getAndIncrement gives each Entry a distinct, rising number, the tie-break within one
     * priority.
     */
    private final AtomicLong sequence = new AtomicLong();

    private TaskExecutor() {
        ThreadFactory factory = new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                // count is guarded by the synchronized method, so names stay unique:
                // TaskExecutor-1, TaskExecutor-2, and on.
                Thread thread = new Thread(r, "TaskExecutor-" + (++count));
                // Daemon threads do not keep the process's JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        };
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), factory);
        // Even core threads exit after 30 idle seconds; the next execute starts a fresh one.
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        int priority = task instanceof PriorityTask
                ? ((PriorityTask) task).getPriority() : Priority.LOW.ordinal();
        // The Entry is queued, not the task itself, because PriorityBlockingQueue needs Comparable
        // elements.
        executor.execute(new Entry(task, priority, sequence.getAndIncrement()));
    }

    private static class Entry implements Runnable, Comparable<Entry> {
        private final Runnable task;
        private final int priority;
        private final long order;

        Entry(Runnable task, int priority, long order) {
            this.task = task;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Entry other) {
            // E.g. IMMEDIATE (0) runs before LOW (1); two LOW tasks with order 7 and 9 run 7
            // first.
            if (priority != other.priority) return Integer.compare(priority, other.priority);
            return Long.compare(order, other.order);
        }
    }
}
