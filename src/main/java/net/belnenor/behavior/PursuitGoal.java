/*
 * Chases a player target who is running away. canUse admits targets 8 to 40 blocks off whose
 * motion has a positive component away from the mob, and the goal keeps running while the target
 * stays 5 to 48 blocks away. tick jumps at walls and, once per second, recomputes a transient
 * speed modifier from the chase time, tl and the player's stored run escapes. Every 15 ticks it
 * repaths to a point led ahead of the target's velocity. stop removes the modifier, so the extra
 * speed lasts only while chasing.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.learning.ProfileData;
import net.belnenor.util.PlayerMotion;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Chases a player who is running away, gaining +0.03 speed per second of
 * continuous pursuit, capped by threat level and the player's past escapes.
 * Above a 0.2 bonus the mob leaves a cloud trail.
 */
public final class PursuitGoal extends Goal {
    private static final Identifier MOMENTUM_ID = Identifier.fromNamespaceAndPath("escalation", "pursuit_momentum");

    private final PathfinderMob mob;
    private final double tl;
    private int chaseTicks;
    private int repath;

    public PursuitGoal(PathfinderMob mob, double tl) {
        this.mob = mob;
        this.tl = tl;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (!(target instanceof Player) || mob.tickCount % 10 != 0) return false;
        double distSq = mob.distanceToSqr(target);
        // Distances are compared squared: 64 to 1600 means 8 to 40 blocks.
        if (distSq < 8.0 * 8.0 || distSq > 40.0 * 40.0) return false;
        // Engage only while the target is moving away from the mob.
        Vec3 vel = PlayerMotion.of(target);
        double awayX = target.getX() - mob.getX();
        double awayZ = target.getZ() - mob.getZ();
        double dot = vel.x * awayX + vel.z * awayZ;
        // 0.02 is a squared horizontal speed. The dot product is positive only when the target's
        // motion points away from the mob.
        return vel.horizontalDistanceSqr() > 0.02 && dot > 0.0;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        // This band is wider than the entry band, and the target's direction is not rechecked
        // while the chase continues.
        return target != null && mob.distanceToSqr(target) > 5.0 * 5.0 && mob.distanceToSqr(target) < 48.0 * 48.0;
    }

    @Override
    public void start() {
        chaseTicks = 0;
    }

    @Override
    public void stop() {
        AttributeInstance attr = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(MOMENTUM_ID);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        chaseTicks++;
        // Jump when blocked by a wall.
        if (mob.horizontalCollision && mob.onGround()) {
            mob.getJumpControl().jump();
        }
        if (chaseTicks % 20 == 0) {
            double escapes = 0.0;
            if (mob.level() instanceof ServerLevel sl) {
                escapes = ProfileData.get(sl.getServer()).profile(target.getUUID()).runEscapes;
            }
            // Example: tl 60 and 4 escapes give a cap of min(0.65, 0.4 + 0.06) = 0.46.
            double cap = Math.min(0.65, tl / 150.0 + escapes * 0.015);
            // Integer division counts whole seconds. After 10 s the bonus is 0.3; after 16 s it
            // would be 0.48 and is held at the 0.46 cap.
            double bonus = Math.min(cap, (chaseTicks / 20) * 0.03);
            AttributeInstance attr = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attr != null) {
                // The old modifier is removed first, so the new value replaces it under the same
                // id.
                attr.removeModifier(MOMENTUM_ID);
                attr.addTransientModifier(new AttributeModifier(MOMENTUM_ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            if (bonus > 0.2 && mob.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.CLOUD, mob.getX(), mob.getY() + 0.2, mob.getZ(), 1, 0.1, 0.0, 0.1, 0.01);
            }
        }
        if (--repath <= 0) {
            // repath is not reset in start, so the 15-tick spacing carries across runs.
            repath = 15;
            // Aim ahead of the target in proportion to its distance and velocity.
            double dist = Math.sqrt(mob.distanceToSqr(target));
            // Lead is measured in ticks of player motion. At 20 blocks it is 26, so a velocity x
            // of 0.2 moves the aim 5.2 blocks ahead; from about 38.5 blocks on, it stays at 50.
            double lead = Math.min(50.0, dist * 1.3);
            Vec3 vel = PlayerMotion.of(target);
            mob.getNavigation().moveTo(target.getX() + vel.x * lead, target.getY(), target.getZ() + vel.z * lead, 1.2);
        }
    }
}
