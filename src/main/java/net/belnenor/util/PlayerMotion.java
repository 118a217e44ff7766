/*
 * Keeps, for each player UUID, the last position and the change that led to it. tick must run once
 * per server tick so that the change spans exactly one tick. of() reads the change back and falls
 * back to normal velocity for everything else.
 */
package net.belnenor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * How far each player moved over the last tick. A player's server-side velocity does not follow
 * walking, so it is measured from the position change instead.
 */
public final class PlayerMotion {

  /** Per player: the position at the last tick and the change that led to it. */
  private static final Map<UUID, Vec3[]> SEEN = new HashMap<>();

  private PlayerMotion() {}

  /**
   * Players who are not online are not updated; their last entry stays until resetTransient clears
   * the map.
   */
  public static void tick(MinecraftServer server) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      Vec3[] seen = SEEN.get(player.getUUID());
      // A player seen for the first time gets zero motion. Otherwise the change is taken from the
      // last tick: (10, 64, 5) followed by (10.3, 64, 5) gives (0.3, 0, 0).
      Vec3 moved = seen == null ? Vec3.ZERO : player.position().subtract(seen[0]);
      SEEN.put(player.getUUID(), new Vec3[] {player.position(), moved});
    }
  }

  /** Movement per tick: measured for players, the simulated velocity for every other entity. */
  public static Vec3 of(Entity entity) {
    // A player that has not been recorded yet falls back to its delta movement, as every other
    // entity does.
    Vec3[] seen = entity instanceof ServerPlayer ? SEEN.get(entity.getUUID()) : null;
    return seen == null ? entity.getDeltaMovement() : seen[1];
  }

  public static void resetTransient() {
    // After clearing, every player reads its delta movement until the next tick records it, and
    // that first record reports zero motion.
    SEEN.clear();
  }
}
