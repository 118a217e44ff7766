package net.belnenor.util;

import net.belnenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/** Queries that go through the loader seam, and read the level's actual gamerules. */
public final class WorldRules {

  private WorldRules() {}

  /** True when mobGriefing is actually on for this level. */
  public static boolean mobGriefing(Level level) {
    // Non-server levels always give false.
    return level instanceof ServerLevel serverLevel
        && Boolean.TRUE.equals(serverLevel.getGameRules().get(GameRules.MOB_GRIEFING));
  }

  /** Loader decision: is this entity allowed to act as a griefer. */
  public static boolean canGrief(Level level, Entity entity) {
    // Client-side levels never reach the platform check and yield false.
    return level instanceof ServerLevel serverLevel
        && Services.PLATFORM.canEntityGrief(serverLevel, entity);
  }

  /** Loader decision: is this entity allowed to destroy this specific block. */
  public static boolean canDestroy(Level level, BlockPos pos,
      LivingEntity entity) {
    return level instanceof ServerLevel serverLevel
        && Services.PLATFORM.canEntityDestroy(serverLevel, pos, entity);
  }
}
