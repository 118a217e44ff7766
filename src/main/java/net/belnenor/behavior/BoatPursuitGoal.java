/*
 * Drives a mob that is chasing a player in water: the mob spawns an oak boat at the water surface,
 * rides it, and steers it straight at the player. canUse runs its checks only every 20 ticks, and
 * start sets a flag so a goal instance spawns at most one boat. Each tick, tick overwrites the
 * boat's heading and horizontal speed. stop dismounts the mob and discards the boat, so the boat
 * lasts only as long as the goal is active.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.phys.Vec3;

/** Water escape denial: chases a swimming player in a spawned boat. */
public final class BoatPursuitGoal extends Goal {
    private final PathfinderMob mob;
    private Boat boat;
    /**
     * Set in start and never cleared, so a goal instance can fire only once.
     */
    private boolean used;

    public BoatPursuitGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (used || mob.isPassenger() || mob.tickCount % 20 != 0) {
            return false;
        }
        LivingEntity target = mob.getTarget();
        if (!(target instanceof Player) || !target.isInWater()) {
            return false;
        }
        double d2 = mob.distanceToSqr(target);
        boolean nearWater = mob.isInWater()
                || mob.level().getFluidState(mob.blockPosition().below()).isSource()
                || mob.level().getFluidState(mob.blockPosition().relative(mob.getDirection())).isSource();
        // The squared distance must lie between 25 and 1936, which means more than 5 and less than
        // 44 blocks away. Being near water counts as standing in water, standing on a source
        // block, or facing one.
        return d2 > 25 && d2 < 44 * 44 && nearWater;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        // The goal ends when the boat is gone, the target leaves the water or is lost, or the mob
        // gets within 3 blocks (9 squared).
        return boat != null && boat.isAlive() && target != null && target.isInWater()
                && mob.distanceToSqr(target) > 9;
    }

    @Override
    public void start() {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        used = true;
        BlockPos surface = mob.blockPosition();
        // Climbs the water column to the first non-source block so the boat appears on the
        // surface, not inside the water. The height limit bounds the loop.
        while (level.getFluidState(surface).isSource() && surface.getY() < level.getMaxY()) {
            surface = surface.above();
        }
        boat = EntityTypes.OAK_BOAT.spawn(level, surface, EntitySpawnReason.EVENT);
        if (boat != null) {
            mob.startRiding(boat, true, true);
        }
    }

    @Override
    public void stop() {
        if (boat != null) {
            mob.stopRiding();
            boat.discard();
            boat = null;
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (boat == null || target == null || !mob.isPassenger()) {
            return;
        }
        double dx = target.getX() - boat.getX();
        double dz = target.getZ() - boat.getZ();
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // atan2 measures the angle from +X, and subtracting 90 turns it into yaw. For a target due
        // +Z, dx=0 and dz=1, so atan2 gives 90°, which becomes yaw 0.
        boat.setYRot(Mth.wrapDegrees((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90)));
        Vec3 vel = boat.getDeltaMovement();
        // Horizontal speed is fixed at 0.28 blocks per tick along the unit direction, and vertical
        // velocity is kept. The 0.001 floor on len prevents division by zero when the boat sits
        // right under the target.
        boat.setDeltaMovement(dx / len * 0.28, vel.y, dz / len * 0.28);
        // Splash particles appear on every 4th tick, only on the server.
        if (mob.tickCount % 4 == 0 && mob.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SPLASH, boat.getX(), boat.getY() + 0.2, boat.getZ(),
                    3, 0.4, 0.1, 0.4, 0.05);
        }
    }
}
