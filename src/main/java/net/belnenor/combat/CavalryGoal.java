package net.belnenor.combat;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Drives a mount toward its rider's target in charging passes: run through the target, let the
 * rider strike when in reach, then ride out and come around again.
 */
public final class CavalryGoal extends Goal {
    /**
     * This tag marks the horse so isMount can recognise it.
     */
    public static final String TAG = "escalation.cavalry_mount";
    private final PathfinderMob horse;
    private int passCooldown;

    public CavalryGoal(PathfinderMob horse) {
        this.horse = horse;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    public static void install(PathfinderMob horse) {
        horse.addTag(TAG);
        // Priority 1 places it ahead of goals with larger numbers.
        horse.goalSelector.addGoal(1, new CavalryGoal(horse));
    }

    public static boolean isMount(Mob mob) {
        return mob.entityTags().contains(TAG);
    }

    private LivingEntity riderTarget() {
        if (horse.getFirstPassenger() instanceof Mob rider && rider.isAlive()) {
            return rider.getTarget();
        }
        return null;
    }

    @Override
    public boolean canUse() {
        // Active only while the first passenger is a living Mob with a target.
        return riderTarget() != null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = riderTarget();
        if (target == null || !(horse.level() instanceof ServerLevel level)) {
            return;
        }
        if (passCooldown > 0) {
            passCooldown--;
        }
        double distanceSq = horse.distanceToSqr(target);
        // A charge runs while the horse is beyond 5 blocks or the pass is still cooling down.
        if (distanceSq > 5 * 5 || passCooldown > 0) {
            // charge past the target, or ride away from it while the pass cools down
            double dx = target.getX() - horse.getX(), dz = target.getZ() - horse.getZ();
            // The length is floored at 1 to avoid dividing by zero when the horse is on the
            // target.
            double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
            // When charging, the horse aims 6 blocks past the target. During cooldown it aims 14
            // blocks back toward its own side: a horse 20 blocks west aims 14 blocks west of the
            // target.
            double overshoot = passCooldown > 0 ? -14 : 6;
            // Re-paths every 8 ticks.
            if (horse.tickCount % 8 == 0) {
                horse.getNavigation().moveTo(target.getX() + dx / len * overshoot,
                        target.getY(), target.getZ() + dz / len * overshoot, 1.6D);
            }
            // Jump when blocked by a wall.
            if (horse.horizontalCollision && horse.onGround()) {
                horse.setDeltaMovement(horse.getDeltaMovement().x, 0.6, horse.getDeltaMovement().z);
            }
        } else if (horse.getFirstPassenger() instanceof Mob rider && Strikes.inReach(rider, target)) {
            Strikes.strike(level, rider, target);
            passCooldown = 50;    // 2.5 s before the next pass
        }
    }
}
