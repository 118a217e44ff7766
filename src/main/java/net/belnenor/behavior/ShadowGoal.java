package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Keeps the creeper close behind its vanguard, on the side away from the target, while it is
 * not yet near the target itself.
 */
public final class ShadowGoal extends Goal {

    private final PathfinderMob creeper;
    /**
     * Resolved by UUID on every call. The goal only runs while that entity exists on the server
     * level and is alive.
     */
    private final UUID vanguardId;

    public ShadowGoal(PathfinderMob creeper, UUID vanguardId) {
        this.creeper = creeper;
        this.vanguardId = vanguardId;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.creeper.getTarget();
        // Closer than 6 blocks the creeper drops shadowing. The default canContinueToUse re-runs
        // this check, so it also stops a running goal.
        if (target == null || this.creeper.distanceToSqr(target) < 6.0 * 6.0) return false;
        return this.vanguard() != null;
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        Mob vanguard = this.vanguard();
        LivingEntity target = this.creeper.getTarget();
        if (vanguard == null || target == null) return;
        // Repath every 5 ticks only.
        if (this.creeper.tickCount % 5 != 0) return;

        // Point on the target→vanguard line, 2 blocks past the vanguard, on the side away from the target.
        double dx = vanguard.getX() - target.getX();
        double dz = vanguard.getZ() - target.getZ();
        // Floored so a vanguard directly above or below the target does not divide by zero.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // Example: vanguard 10 blocks east of the target gives a point 12 blocks east, at the
        // vanguard's height.
        this.creeper.getNavigation().moveTo(
            vanguard.getX() + (dx / len) * 2.0,
            vanguard.getY(),
            vanguard.getZ() + (dz / len) * 2.0,
            1.1);
    }

    private Mob vanguard() {
        if (this.creeper.level() instanceof ServerLevel level
                && level.getEntity(this.vanguardId) instanceof Mob mob && mob.isAlive()) {
            return mob;
        }
        return null;
    }
}
