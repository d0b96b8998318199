package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's threads: a growing pool of daemon IO threads, ordered queues on top of it (one per
 * key), a timer for delayed tasks and the main thread's Looper.
 */
public class PoolProvider {

    /**
     * Volatile, so the double-checked lock never hands out a partly built instance.
     */
    private static volatile PoolProvider instance;

    /**
     * No core threads and a SynchronousQueue: every task goes straight to an idle thread or a new
     * one, and nothing waits in a queue. Threads idle for 30 seconds end.
     */
    private final ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("IBG-io-"));
    /**
     * Ordered tasks run on the same IO threads.
     */
    private final OrderedExecutorService orderedExecutor = new OrderedExecutorService(ioExecutor);
    /**
     * The single timer thread only hands tasks to the IO pool, so a long task never holds up other
     * timers.
     */
    private final ScheduledExecutorService delayedExecutor =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("IBG-delayed-"));

    public static PoolProvider getInstance() {
        if (instance == null) {
            synchronized (PoolProvider.class) {
                if (instance == null) {
                    instance = new PoolProvider();
                }
            }
        }
        return instance;
    }

    public OrderedExecutorService getOrderedExecutor() {
        return orderedExecutor;
    }

    public static void postIOTask(Runnable runnable) {
        // A thrown exception ends up with the pool thread, not with the caller.
        getInstance().ioExecutor.execute(runnable);
    }

    public static <T> Future<T> submitIOTask(Callable<T> callable) {
        // A thrown exception is kept in the Future and shows up only through get().
        return getInstance().ioExecutor.submit(callable);
    }

    /** Tasks posted with the same key run one after another, in the order they were posted. */
    public static void postOrderedIOTask(String key, Runnable runnable) {
        getInstance().orderedExecutor.execute(key, runnable);
    }

    /** An executor that runs its tasks one at a time, in order, on the ordered queue of that name. */
    public static Executor getSingleThreadExecutor(final String name) {
        // Every executor made with the same name shares one queue.
        return runnable -> postOrderedIOTask(name, runnable);
    }

    public static void postDelayedTask(Runnable runnable, long delayMillis) {
        // The delay is counted on the timer thread, and the task then runs on an IO thread.
        getInstance().delayedExecutor.schedule(() -> postIOTask(runnable), delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void postMainThreadTask(Runnable runnable) {
        // Tasks run on the main Looper in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** On the main thread the task runs at once, so waiting on the result cannot block it. */
    public static <T> Future<T> submitMainThreadTask(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Posting instead would make a get() on the main thread wait for a task that can only
            // run after the wait.
            task.run();
        } else {
            postMainThreadTask(task);
        }
        return task;
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Names count from 1 per pool: "IBG-io-1", "IBG-io-2", and so on.
            Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
            // Daemon threads don't keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    }
}
