package net.belnenor.combat;

import net.belnenor.behavior.TitanState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * In-water chase for ordinary mobs: when the fight is in deep water, the mob takes the swimming
 * pose, steers toward its player target, holds a depth near the surface or the target, and strikes
 * at close range. Drowned, spiders and titans are left alone.
 */
public final class Aquatics {
    private Aquatics() {}

    /**
     * Runs every tick for one mob. Leaving the water clears the swim pose, sprint and swim flags.
     * Only a player target that is not in creative or spectator mode gets chased.
     */
    public static void tick(Mob mob) {
        if (mob instanceof Drowned || mob instanceof Spider || TitanState.isTitan(mob)) {
            return;
        }
        if (!mob.isInWater()) {
            if (mob.getPose() == Pose.SWIMMING) {
                mob.setPose(Pose.STANDING);
                mob.setSwimming(false);
                mob.setSprinting(false);
            }
            return;
        }
        LivingEntity target = mob.getTarget();
        if (!(target instanceof Player player) || player.isCreative() || player.isSpectator()) {
            return;
        }
        // Deep contact only: water at the feet and the block above, or the mob off the ground,
        // or the target itself in water.
        boolean realWater = hasWater(mob, BlockPos.ZERO) && hasWater(mob, BlockPos.ZERO.above());
        boolean inDepth = realWater || !mob.onGround() || target.isInWater();
        // The chase stops beyond 48 blocks (2304 squared).
        if (!inDepth || mob.distanceToSqr(target) > 48.0 * 48.0) {
            if (mob.getPose() == Pose.SWIMMING) {
                mob.setPose(Pose.STANDING);
            }
            return;
        }
        // The pose changes above also happen client-side, but steering, strikes and particles need
        // a ServerLevel.
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }

        mob.setSprinting(true);
        mob.setSwimming(true);
        if (mob.getPose() != Pose.SWIMMING) {
            mob.setPose(Pose.SWIMMING);
        }
        // Stopping the path keeps navigation from fighting the velocity set below.
        mob.getNavigation().stop();
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double horiz2 = dx * dx + dz * dz;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Turn the body toward the target at a limited rate, unless already on top of it.
        if (horiz2 > 1.0) {
            // atan2 measures from +X; subtracting 90 gives the game's yaw, where 0 faces +Z. For
            // example, a target due +Z gives dx=0, dz=1, atan2 = 90°, bearing 0.
            float bearing = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(Mth.approachDegrees(mob.getYRot(), Mth.wrapDegrees(bearing), 15.0F));
            mob.setYBodyRot(mob.getYRot());
        }
        // Depth to hold: just above a submerged target, otherwise below the surface (closer in,
        // no deeper than the target's feet allow).
        double surface = surfaceY(mob);
        double holdY = target.isUnderWater()
                ? target.getY() + 0.30
                : horiz2 < 25.0 ? Math.min(target.getY() + 0.2, surface - 0.6) : surface - 0.6;
        double dy = holdY - mob.getY();
        // The 0.001 floor avoids dividing by zero when the mob is directly above or below the
        // target.
        double len = Math.max(0.001, Math.sqrt(horiz2));
        Vec3 vel = mob.getDeltaMovement();
        // Damped vertical motion toward the hold depth.
        double press = vel.y * 0.6 + Math.max(-0.1, Math.min(0.1, dy * 0.18))
                + (dy > 0 ? 0.03 : -0.01);
        double pace = mob.isUnderWater() ? 0.16 : 0.08;
        // No forward stroke once within 1.7 blocks horizontally.
        double stroke = horiz2 > 1.7 * 1.7 ? pace : 0.0;
        // Sinking is capped at 0.03 per tick. For example, vel.y=0 and dy=1 give press = 0 + 0.1 +
        // 0.03 = 0.13.
        Vec3 swim = new Vec3(dx / len * stroke, Math.max(press, -0.03), dz / len * stroke);
        // Horizontal speed keeps 70% of the previous velocity plus the stroke.
        mob.setDeltaMovement(vel.x * 0.7 + swim.x, swim.y, vel.z * 0.7 + swim.z);

        // Strikes at most every 14 ticks, and only within 2.8 blocks.
        if (mob.tickCount % 14 == 0 && mob.distanceToSqr(target) < 2.8 * 2.8) {
            Strikes.strike(level, mob, target);
        }
        if (mob.tickCount % 6 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, mob.getX(), mob.getY() + 0.4, mob.getZ(), 2, 0.3, 0.1, 0.3, 0.05);
        }
    }

    /** Y of the first non-fluid block at or above the mob's position. */
    private static double surfaceY(Mob mob) {
        BlockPos pos = mob.blockPosition();
        int y = pos.getY();
        // The scan stops at the level's max Y, so a column of fluid all the way up returns that
        // height.
        while (y < mob.level().getMaxY() && !mob.level().getFluidState(new BlockPos(pos.getX(), y, pos.getZ())).isEmpty()) {
            y++;
        }
        return y;
    }

    private static boolean hasWater(Mob mob, BlockPos offset) {
        return !mob.level().getFluidState(mob.blockPosition().offset(offset)).isEmpty();
    }
}
