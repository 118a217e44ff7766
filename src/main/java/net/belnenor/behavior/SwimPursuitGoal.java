package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Water pursuit: a mob in water swims straight at its player target, steering its velocity directly
 * instead of pathfinding.
 */
public final class SwimPursuitGoal extends Goal {

    private final PathfinderMob mob;

    public SwimPursuitGoal(PathfinderMob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.mob.getTarget();
        // Checked every tick, since canContinueToUse calls canUse. Any failed condition, such as
        // beyond 48 blocks, ends the goal and runs stop().
        return target instanceof Player
                && this.mob.isInWater()
                // The target is in the water too, or this mob is not standing on the bottom.
                && (target.isInWater() || !this.mob.onGround())
                && this.mob.distanceToSqr(target) < 48.0 * 48.0;
    }

    @Override public boolean canContinueToUse() { return this.canUse(); }

    @Override
    public void start() {}

    @Override
    public void stop() {
        // Undoes the swim state that tick sets on every tick.
        this.mob.setSwimming(false);
        this.mob.setSprinting(false);
        this.mob.setPose(Pose.STANDING);
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = this.mob.getTarget();
        if (target == null) return;

        this.mob.getNavigation().stop(); // velocity is steered directly below
        this.mob.setSprinting(true);
        this.mob.setSwimming(true);
        // Sets the pose only on change.
        if (this.mob.getPose() != Pose.SWIMMING) {
            this.mob.setPose(Pose.SWIMMING);
        }
        this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Turn the body toward the target on horizontal distance alone, and only when more than
        // 1.5 blocks away so it doesn't spin in place right next to it.
        double fdx = target.getX() - this.mob.getX();
        double fdz = target.getZ() - this.mob.getZ();
        if (fdx * fdx + fdz * fdz > 1.5 * 1.5) {
            // Minecraft yaw 0 faces +Z, hence the 90° shift. Example: target due +Z gives atan2 of
            // 90°, so yaw 0.
            float yaw = Mth.wrapDegrees(
                    (float) (Math.toDegrees(Math.atan2(fdz, fdx)) - 90.0F));
            // Turns at most 15° per tick.
            this.mob.setYRot(Mth.approachDegrees(this.mob.getYRot(), yaw, 15.0F));
            this.mob.setYBodyRot(this.mob.getYRot());
        }

        // Find the surface above this column so the mob aims for it instead of sinking to the floor.
        double surfaceY = this.findSurfaceY();
        // Steer on horizontal delta only.
        double dx = target.getX() - this.mob.getX();
        double dz = target.getZ() - this.mob.getZ();
        // Target under water: hold just above its feet. Otherwise: ride just below the surface.
        double holdY = target.isUnderWater() ? target.getY() + 0.3 : surfaceY - 0.4;
        // Positive means the mob must rise.
        double dy = holdY - this.mob.getY();
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        Vec3 vel = this.mob.getDeltaMovement();
        // Close the vertical gap (clamped), then converge horizontally.
        double vy = vel.y * 0.5 + Math.max(-0.08, Math.min(0.14, dy * 0.20)) + 0.03;
        // Horizontal speed keeps 70% and adds 0.15 toward the target, settling near 0.5 per tick.
        // Vertical example from rest: dy 2 gives 0.17. dy -1 gives -0.05, floored to -0.02, so the
        // mob never sinks faster than that.
        this.mob.setDeltaMovement(
                vel.x * 0.7 + (dx / len) * 0.15,
                Math.max(vy, -0.02),
                vel.z * 0.7 + (dz / len) * 0.15);

        // Every 5 ticks, and only on the server.
        if (this.mob.tickCount % 5 == 0 && this.mob.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SPLASH,
                    this.mob.getX(), this.mob.getY() + 0.4, this.mob.getZ(), 3, 0.4, 0.1, 0.4, 0.05);
        }
    }

    /** The y of the first fluid-free block at or above the mob in its current column. */
    private double findSurfaceY() {
        BlockPos pos = this.mob.blockPosition();
        int y = pos.getY();
        // Stops at the level's max Y if fluid reaches it. Outside fluid, this returns the mob's
        // own block y.
        while (y < this.mob.level().getMaxY()
                && !this.mob.level().getFluidState(new BlockPos(pos.getX(), y, pos.getZ())).isEmpty()) {
            y++;
        }
        return y;
    }
}
