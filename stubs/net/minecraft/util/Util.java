// Stand-in for Minecraft's Util: the clock and the background worker pool.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
