// Stand-in for Minecraft's ServerPlayer: a connected player; chat and action-bar lines are kept for the console.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements;
    private final List<String> received = new ArrayList<>();
    private final Set<ServerBossEvent> bossEvents = new LinkedHashSet<>();
    private RespawnConfig respawnConfig;
    /** Kept for callers that test the connection; nothing travels through it. */
    public final Object connection = new Object();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(EntityTypes.PLAYER, level, name);
        this.server = server;
        this.uuid = uuid;
        this.advancements = new PlayerAdvancements(this);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return server; }

    public ServerStatsCounter getStats() { return stats; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** A chat line, or with overlay an action-bar line. */
    public void sendSystemMessage(Component message, boolean overlay) {
        received.add((overlay ? "[action bar] " : "") + message.getString());
    }

    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }

    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    /** The lines received since the last call; the console prints them. */
    public List<String> drainReceived() {
        List<String> lines = new ArrayList<>(received);
        received.clear();
        return lines;
    }

    public Set<ServerBossEvent> bossEvents() { return bossEvents; }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    /** Moves the player to another level (firing the dimension-change event) or within this one. */
    public void teleportTo(ServerLevel target, double x, double y, double z) {
        stopSleeping();
        ServerLevel from = level();
        if (target != from) {
            from.removeEntity(this);
            setLevel(target);
            teleportTo(x, y, z);
            target.addPlayer(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        } else {
            teleportTo(x, y, z);
        }
    }

    /** Lies down in the bed at the position, at night only; the bed becomes the respawn point and the stats count the sleep. */
    public void startSleepInBed(BlockPos pos) {
        // Only daylight is checked here, and nothing is returned; Minecraft also refuses a bed
        // that is too far, obstructed or near monsters, and reports why as a result.
        if (level().isBrightOutside()) {
            sendOverlayMessage(Component.literal("You can sleep only at night"));
            return;
        }
        startSleeping(pos);
        respawnConfig = new RespawnConfig(new LevelData.RespawnData(new GlobalPos(level().dimension(), pos.above()), 0.0F, 0.0F), false);
        stats.increment(Stats.CUSTOM, Stats.SLEEP_IN_BED, 1);
    }

    /** Where the player respawns: a bed or anchor they set. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {}

    /** A dead player is not removed: 20 ticks after dying they respawn at their bed, or else the overworld spawn, with full health. */
    @Override
    protected void tickDeath() {
        // Minecraft instead waits for the client's respawn request, then builds a new ServerPlayer
        // in PlayerList and copies state over; here the same object revives in place.
        if (++deathTime < 20) return;
        GlobalPos spawn = (respawnConfig != null ? respawnConfig.respawnData() : server.overworld().getRespawnData()).globalPos();
        revive();
        teleportTo(server.getLevel(spawn.dimension()), spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5);
        sendSystemMessage(Component.literal("You respawned."));
    }
}
