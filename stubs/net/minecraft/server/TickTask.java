// Stand-in for Minecraft's TickTask: work for the server to run once its tick count reaches the given tick.
package net.minecraft.server;

public record TickTask(int getTick, Runnable runnable) implements Runnable {
    @Override
    public void run() { runnable.run(); }
}
