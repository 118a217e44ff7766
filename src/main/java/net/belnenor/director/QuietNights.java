/*
 * Records, per player, a game time until which the night counts as quiet, which Dread checks to
 * skip ambient scares. maybeBegin grants this on a coin flip and persists it through
 * DirectorRuntime only when granted. Reads and writes first call ensureRestored when a server
 * exists. The package-private accessors expose the map and reload it by player id.
 */
package net.belnenor.director;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class QuietNights {

    private QuietNights() {}

    private static final Map<UUID, Long> QUIET_UNTIL = new HashMap<>();

    public static void resetTransient() { QUIET_UNTIL.clear(); }

    public static void maybeBegin(ServerPlayer player, long untilGameTime) {
        if (player.level().getServer() != null) DirectorRuntime.ensureRestored(player.level().getServer());
        if (player.getRandom().nextBoolean()) {
            QUIET_UNTIL.put(player.getUUID(), untilGameTime);
            DirectorRuntime.persistPlayerState(player.getUUID());
        }
    }

    public static boolean isQuiet(ServerPlayer player) {
        if (player.level().getServer() != null) DirectorRuntime.ensureRestored(player.level().getServer());
        return player.level().getGameTime() < QUIET_UNTIL.getOrDefault(player.getUUID(), 0L);
    }

    static Long quietUntil(UUID playerId) { return QUIET_UNTIL.get(playerId); }

    static void collectPlayerIds(Set<UUID> ids) { ids.addAll(QUIET_UNTIL.keySet()); }

    static void restore(UUID playerId, long until) { QUIET_UNTIL.put(playerId, until); }
}
