/*
 * Gives a player an occasional silent night, during which nearby spawns are suppressed, with extra
 * pressure added at dawn. maybeBegin requires Threat Level 50, dread enabled and no start in the
 * last three days, then has an 8% chance to silence the player until the end of the current day.
 * suppressSpawn then blocks any entity within 128 blocks of a silenced player. onDawn clears the
 * entry and banks 15 pressure into the player's DirectorState.
 */
package net.belnenor.director;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belnenor.EscalationConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class SilentNight {

    private SilentNight() {}

    private static final double MIN_TL = 50.0;

    private static final float CHANCE = 0.08f;

    private static final long COOLDOWN = 72_000L;

    private static final double BANKED_PRESSURE = 15.0;

    private static final Map<UUID, Long> SILENT_UNTIL = new HashMap<>();

    private static final Map<UUID, Long> LAST_SILENT = new HashMap<>();

    public static void resetTransient() {
        SILENT_UNTIL.clear();
        LAST_SILENT.clear();
    }

    public static void maybeBegin(ServerPlayer player, double tl) {
        if (player.level().getServer() != null) DirectorRuntime.ensureRestored(player.level().getServer());
        if (tl < MIN_TL || !EscalationConfig.dread.getAsBoolean()) return;
        long now = player.level().getGameTime();
        if (now < LAST_SILENT.getOrDefault(player.getUUID(), 0L) + COOLDOWN) return;
        if (player.getRandom().nextFloat() > CHANCE) return;

        // Rounds down to the start of the 24000-tick day: at game time 30500 the silence runs
        // until 48000.
        long dayStart = now - (now % 24_000L);
        SILENT_UNTIL.put(player.getUUID(), dayStart + 24_000L);
        LAST_SILENT.put(player.getUUID(), now);
        DirectorRuntime.persistPlayerState(player.getUUID());
    }

    public static boolean isSilent(ServerPlayer player) {
        if (player.level().getServer() != null) DirectorRuntime.ensureRestored(player.level().getServer());
        return player.level().getGameTime() < SILENT_UNTIL.getOrDefault(player.getUUID(), 0L);
    }

    public static boolean suppressSpawn(Entity entity) {
        if (entity.level().getServer() != null) DirectorRuntime.ensureRestored(entity.level().getServer());
        // Returns at once when no player is silenced or when running on the client.
        if (SILENT_UNTIL.isEmpty() || entity.level().isClientSide()) return false;
        long now = entity.level().getGameTime();
        for (Player p : entity.level().players()) {
            if (!(p instanceof ServerPlayer sp)) continue;
            // Only silenced players in the entity's own level count, and an expired entry reads as
            // not silent.
            if (now < SILENT_UNTIL.getOrDefault(sp.getUUID(), 0L)
                    && sp.distanceToSqr(entity) < 128.0 * 128.0) {
                return true;
            }
        }
        return false;
    }

    public static void onDawn(ServerPlayer player, DirectorState state) {
        // Any remaining entry, expired or not, banks the pressure exactly once because it is
        // removed here; a player who was never silenced gets nothing.
        Long until = SILENT_UNTIL.remove(player.getUUID());
        if (until != null) {
            state.addPressure(BANKED_PRESSURE);
            DirectorRuntime.persistPlayerState(player.getUUID());
        }
    }

    static Long silentUntil(UUID playerId) { return SILENT_UNTIL.get(playerId); }

    static Long lastSilent(UUID playerId) { return LAST_SILENT.get(playerId); }

    static void collectPlayerIds(Set<UUID> ids) {
        ids.addAll(SILENT_UNTIL.keySet());
        ids.addAll(LAST_SILENT.keySet());
    }

    static void restore(UUID playerId, Long silentUntil, Long lastSilent) {
        if (silentUntil != null) SILENT_UNTIL.put(playerId, silentUntil);
        if (lastSilent != null) LAST_SILENT.put(playerId, lastSilent);
    }
}
