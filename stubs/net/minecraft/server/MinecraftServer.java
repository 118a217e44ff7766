// Stand-in for Minecraft's MinecraftServer: the levels, players, rules and the tick loop with its task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.DifficultyChangeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final List<TickTask> scheduled = new ArrayList<>();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private long lastTickNanos;

    /** The world folder holds saved data, levels and the server config. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1")));
    }

    public Path getWorldDir() { return worldDir; }

    /** The game's own folder; logs go under it. */
    public Path getServerDirectory() { return worldDir.toAbsolutePath().getParent() == null ? Path.of(".") : worldDir.toAbsolutePath().getParent(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameRules getGameRules() { return gameRules; }

    public WorldData getWorldData() { return worldData; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public int getTickCount() { return tickCount; }

    /** Milliseconds the last tick took. */
    public float getCurrentSmoothedTickTime() { return lastTickNanos / 1_000_000.0F; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** The difficulty change event follows the change. */
    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // The forced flag is ignored, and a locked difficulty is still changed here; in Minecraft,
        // an unforced change is skipped while the difficulty is locked.
        worldData.setDifficulty(difficulty);
        NeoForge.EVENT_BUS.post(new DifficultyChangeEvent(difficulty));
    }

    /** Runs the task on the server thread at its tick. */
    public void schedule(TickTask task) {
        if (isSameThread()) scheduled.add(task);
        else pending.add(() -> scheduled.add(task));
    }

    /** Runs the work on the server thread, at the start of the next tick; any thread may call it. */
    public void execute(Runnable work) { pending.add(work); }

    /**
     * One server tick: the count moves on, queued work and due tasks run, every level ticks,
     * then the post-tick event fires.
     */
    public void tick() {
        long start = System.nanoTime();
        tickCount++;
        for (Runnable work; (work = pending.poll()) != null;) work.run();
        List<TickTask> due = new ArrayList<>();
        for (Iterator<TickTask> it = scheduled.iterator(); it.hasNext();) {
            TickTask task = it.next();
            if (task.getTick() <= tickCount) {
                due.add(task);
                it.remove();
            }
        }
        due.forEach(TickTask::run);
        for (ServerLevel level : levels.values()) level.tick();
        // Only the Post event fires here. NeoForge also posts ServerTickEvent.Pre before each
        // tick, which never happens in this stub.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        // Only this tick's own duration is kept, so getCurrentSmoothedTickTime reports it
        // unsmoothed (3,500,000 ns reads as 3.5). Minecraft smooths the value over recent ticks.
        lastTickNanos = System.nanoTime() - start;
    }

    /** Saves the players and every level with its saved data. */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
    }

    public void loadAll() {
        for (ServerLevel level : levels.values()) level.load();
    }
}
