package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Keeps away from a player target. While the target is close the mob backs off; once it is far
 * enough, the mob alerts the monsters around it to that target.
 */
public final class ScoutGoal extends Goal {

    private static final double FLEE_RANGE = 24.0;
    private static final double SAFE_DISTANCE = 20.0;
    private static final double ALERT_RADIUS = 40.0;

    private final PathfinderMob mob;
    /**
     * Identity of the last target alerted about. It is never cleared, so fleeing the same target
     * again does not alert a second time.
     */
    private LivingEntity lastAlertedAbout;

    public ScoutGoal(PathfinderMob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.mob.getTarget();
        if (!(target instanceof Player) || !target.isAlive()) return false;
        double distSqr = this.mob.distanceToSqr(target);
        // Only runs between 2.8 and 24 blocks. Inside 2.8 the mob stops fleeing. Because
        // SAFE_DISTANCE (20) is under 24, the 20–24 band is where the alert fires.
        return distSqr < FLEE_RANGE * FLEE_RANGE && distSqr > 2.8 * 2.8;
    }

    @Override public boolean canContinueToUse() { return this.canUse(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        // Jumps when blocked on the ground, so the mob can climb a one-block step while backing
        // off.
        if (this.mob.horizontalCollision && this.mob.onGround()) this.mob.getJumpControl().jump();
        LivingEntity target = this.mob.getTarget();
        if (target == null) return;

        double distance = this.mob.distanceToSqr(target);
        // Far enough away — raise the alarm, once per target.
        if (distance >= SAFE_DISTANCE * SAFE_DISTANCE) {
            if (this.lastAlertedAbout != target) {
                this.alert(target);
                this.lastAlertedAbout = target;
            }
            return;
        }
        // Still too close — back off directly away from the target, with a little jitter.
        if (this.mob.getNavigation().isDone()) {
            double dx = this.mob.getX() - target.getX();
            double dz = this.mob.getZ() - target.getZ();
            // Floored so a target straight above or below does not divide by zero. The unit
            // direction is then near zero and only the jitter moves it.
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            // Example: target 5 blocks due west gives a point 12 blocks east, each horizontal axis
            // off by up to ±2.
            this.mob.getNavigation().moveTo(
                this.mob.getX() + (dx / len) * 12.0 + (this.mob.getRandom().nextDouble() - 0.5) * 4,
                this.mob.getY(),
                this.mob.getZ() + (dz / len) * 12.0 + (this.mob.getRandom().nextDouble() - 0.5) * 4,
                1.2);
        }
    }

    /** Sets the target on every nearby monster that has none yet. */
    private void alert(LivingEntity target) {
        AABB area = this.mob.getBoundingBox().inflate(ALERT_RADIUS);
        for (Monster monster : this.mob.level().getEntitiesOfClass(Monster.class, area)) {
            // The scout may be a Monster itself and must not retarget itself.
            if (monster == this.mob) continue;
            // Existing targets are left alone.
            if (monster.getTarget() == null) monster.setTarget(target);
        }
        this.mob.playAmbientSound();
    }
}
