package net.belnenor.util;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * A tiny "run once on the next server tick, unless the mob is already gone" seam.
 *
 * <p>Invoking a Goal's {@code stop()} synchronously from arbitrary contexts does not reliably
 * detach it from the GoalSelector's state. Deferring to the next tick lets
 * {@code GoalSelector.tick} finish first; re-resolving the mob by UUID skips anything that
 * died or was removed in the meantime.
 */
public final class DeferredGoalMutation {

  private DeferredGoalMutation() {}

  /**
   * Runs {@code mutation} against {@code subject} on the next server tick. Returns false when
   * the subject or mutation is null or there is no server to schedule on.
   */
  public static boolean schedule(Mob subject, Consumer<Mob> mutation) {
    if (subject == null || mutation == null) return false;
    if (subject.level().getServer() == null) return false;
    MinecraftServer server = subject.level().getServer();
    UUID subjectId = subject.getUUID();
    // The task is due on the tick after the current one, so it runs after the current
    // GoalSelector.tick has finished.
    server.schedule(new TickTask(server.getTickCount() + 1, () -> {
      // Every level is searched by UUID, so a mob that changed dimension is still found. If no
      // live mob matches, the mutation is dropped.
      for (ServerLevel level : server.getAllLevels()) {
        Entity found = level.getEntity(subjectId);
        // Only the first live, non-removed match is mutated.
        if (found instanceof Mob mob && mob.isAlive() && !mob.isRemoved()) {
          mutation.accept(mob);
          return;
        }
      }
    }));
    return true;
  }
}
