package net.belnenor.director;

import net.belnenor.learning.HuntData;
import net.belnenor.threat.ThreatManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The blood moon: a world-wide horde night. Announced at dawn, it begins at
 * dusk and sends repeated ambushes at players until the next dawn. Rolled
 * only when a prepared player is online, and never twice within ten days.
 */
public final class BloodMoon {
    private static final double MIN_TL = 55;
    private static final double COOLDOWN_DAYS = 10;
    private static final float CHANCE = 0.25f;

    private static boolean omenToday;
    private static boolean active;

    private BloodMoon() {}

    public static void resetTransient() {
        omenToday = false;
        active = false;
    }

    /** Dawn: maybe mark tonight as the blood moon, with all-day telegraph. */
    public static void dawnRoll(MinecraftServer server, double day) {
        // Yesterday's unused omen is cleared and saved first, so an early return below can never
        // carry it into tonight.
        omenToday = false;
        DirectorRuntime.persistGlobalState();
        ServerLevel overworld = server.overworld();
        // Only when the moon is nearly full.
        if (overworld.getMoonBrightness(overworld.getRespawnData().pos()) < 0.9f) return;
        HuntData data = HuntData.get(server);
        // Days are fractional. If the last blood moon was day 12.3, then on day 22 the gap is 9.7,
        // so no roll.
        if (day - data.lastBloodMoonDay < COOLDOWN_DAYS) return;
        boolean anyReady = server.getPlayerList().getPlayers().stream()
                // The omen is for players who can answer it — never spectators.
                .anyMatch(p -> !p.isSpectator() && !p.isCreative()
                        && ThreatManager.threatLevel(p) >= MIN_TL);
        // Even with every gate passed, only one dawn in four becomes an omen.
        if (!anyReady || overworld.getRandom().nextFloat() > CHANCE) return;
        omenToday = true;
        DirectorRuntime.persistGlobalState();
        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "§4The sun rises wrong today. Tonight the moon will not be white."), false);
    }

    /** Dusk: if omened, the night becomes the blood moon. */
    public static void duskBegin(MinecraftServer server) {
        if (!omenToday) return;
        // Consumed here so a single omen starts at most one blood moon.
        omenToday = false;
        ServerLevel overworld = server.overworld();
        active = true;
        DirectorRuntime.persistGlobalState();
        HuntData data = HuntData.get(server);
        // Clock time over 24000 ticks per day. For example, 480000 gives day 20.0.
        data.lastBloodMoonDay = overworld.getOverworldClockTime() / 24000.0;
        data.markDirty();
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("§4§lThe blood moon rises. They are ALL coming."), false);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!ThreatManager.isEligiblePlayer(p)) continue;
            if (p.level() instanceof ServerLevel level) {
                level.playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3f, 0.3f);
            }
        }
    }

    public static boolean isActive(MinecraftServer server) {
        // Reloads saved flags first, so a restart during a blood moon keeps it active.
        DirectorRuntime.ensureRestored(server);
        return active;
    }

    /**
     * While active, every 1200 ticks each survival player with a threat level
     * of at least 25 gets an ambush scaled to three quarters of it (minimum 20).
     */
    public static void waveTick(MinecraftServer server) {
        if (!isActive(server)) return;
        // Uses the server tick count, so every player's wave comes on the same tick, once a
        // minute.
        if (server.getTickCount() % 1200 != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator() || p.isCreative()) continue;
            double threatLevel = ThreatManager.threatLevel(p);
            if (threatLevel >= 25) {
                // Threat 40 gives an ambush of 30. Threat 25 gives 18.75, which is raised to 20.
                DirectorRuntime.forceAmbush(p, Math.max(20, threatLevel * 0.75));
            }
        }
    }

    /** Dawn: the moon sets; eligible players get a quiet spell. */
    public static void dawnEnd(MinecraftServer server, DirectorData data) {
        if (!active) return;
        active = false;
        DirectorRuntime.persistGlobalState();
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("§7The red moon sets. The world exhales."), false);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!ThreatManager.isEligiblePlayer(p)) continue;
            data.state(p.getUUID()).grantQuiet(1.5);
        }
        data.markDirty();
    }

    /**
     * These accessors and restoreRuntime() let DirectorRuntime save and reload both flags.
     */
    static boolean persistedOmen() {
        return omenToday;
    }

    static boolean persistedActive() {
        return active;
    }

    static void restoreRuntime(boolean omen, boolean activeNow) {
        omenToday = omen;
        active = activeNow;
    }
}
