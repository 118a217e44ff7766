// Stand-in for Minecraft's Util: the clock and the background worker pool.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    /** Background tasks handed in and not yet finished (the pool's own counts miss a task between queue and worker). */
    private static final AtomicInteger UNFINISHED = new AtomicInteger();
    /**
     * Fixed at two daemon threads; Minecraft sizes its worker pool from the processor count.
     */
    private static final ThreadPoolExecutor BACKGROUND = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    }) {
        @Override
        public void execute(Runnable task) {
            UNFINISHED.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable error) {
            UNFINISHED.decrementAndGet();
        }
    };

    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /** Waits until the background work queued so far is done, so a console run gives the same output each time. */
    public static void awaitBackground() {
        while (UNFINISHED.get() > 0) Thread.onSpinWait();
    }
}
