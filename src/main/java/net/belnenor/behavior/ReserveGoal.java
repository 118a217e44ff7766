/*
 * Holds a targeted mob at a distance while the target is within 48 blocks and SquadManager does
 * not report the mob as committed. It acts every 10th tick: it backs off 6 blocks straight away
 * when closer than 16, walks to the target when farther than 24, and stops moving inside that
 * band.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.squad.SquadManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Keeps a mob between 16 and 24 blocks from its target while it is not
 * committed to an attack ({@link SquadManager#isCommitted}).
 */
public final class ReserveGoal extends Goal {
    private static final double HOLD_MIN = 16.0;
    private static final double HOLD_MAX = 24.0;

    private final PathfinderMob mob;

    public ReserveGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        // Stands down as soon as the mob is committed to an attack.
        return target != null && !SquadManager.isCommitted(mob) && mob.distanceToSqr(target) < 48 * 48;
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same conditions, so the goal yields as soon as the mob is committed or the
        // target moves beyond 48 blocks.
        return canUse();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null || mob.tickCount % 10 != 0) return;
        double distSq = mob.distanceToSqr(target);
        if (distSq < HOLD_MIN * HOLD_MIN) {
            double dx = mob.getX() - target.getX();
            double dz = mob.getZ() - target.getZ();
            // Floored at 0.001 to avoid dividing by zero when the mob stands on the target's x and
            // z.
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            mob.getNavigation().moveTo(mob.getX() + dx / len * 6.0, mob.getY(), mob.getZ() + dz / len * 6.0, 1.0);
        } else if (distSq > HOLD_MAX * HOLD_MAX) {
            mob.getNavigation().moveTo(target, 1.0);
        } else {
            mob.getNavigation().stop();
        }
    }
}
