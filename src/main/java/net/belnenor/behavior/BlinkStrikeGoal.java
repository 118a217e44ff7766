/*
 * Lets an enderman that already has a target 4 to 16 blocks away teleport to a point behind that
 * target, then chase it for a short window and hit it once. canUse counts a cooldown down on each
 * poll. start does the teleport and opens a 12-tick window. tick spends the window moving in or
 * attacking, and stop resets the cooldown to 220.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.Vec3;

/** Teleports behind the target, then tries to strike it within a short window. */
public final class BlinkStrikeGoal extends Goal {
    private static final int COOLDOWN = 220;

    private final EnderMan enderman;
    /**
     * Starts at 80, so the first blink comes later than it would after a 20-poll retry.
     */
    private int cooldown = 80;
    private int strikeWindow;

    public BlinkStrikeGoal(EnderMan enderman) {
        this.enderman = enderman;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Counts down once per canUse poll.
        if (--cooldown > 0) {
            return false;
        }
        LivingEntity target = enderman.getTarget();
        if (target == null) {
            // With no target, the goal retries after 20 polls instead of a full cooldown.
            cooldown = 20;
            return false;
        }
        double dist = enderman.distanceToSqr(target);
        // These are squared distances: more than 4 and less than 16 blocks.
        return dist > 16 && dist < 256;
    }

    @Override
    public boolean canContinueToUse() {
        return strikeWindow > 0 && enderman.getTarget() != null;
    }

    @Override
    public void start() {
        LivingEntity target = enderman.getTarget();
        // Steps 1.8 back along the look vector, pitch included. A target looking level gets the
        // enderman 1.8 blocks directly behind it; one looking down puts the point higher.
        Vec3 behind = target.position().subtract(target.getViewVector(1.0f).scale(1.8));
        enderman.teleportTo(behind.x, behind.y, behind.z);
        enderman.level().playSound(null, behind.x, behind.y, behind.z, SoundEvents.ENDERMAN_TELEPORT,
                enderman.getSoundSource(), 1.0f, 0.8f);
        ((ServerLevel) enderman.level()).sendParticles(ParticleTypes.PORTAL,
                behind.x, behind.y + 1.0, behind.z, 24, 0.3, 0.8, 0.3, 0.05);
        // Ticks allowed for reaching and striking the target before the goal ends.
        strikeWindow = 12;
    }

    @Override
    public void stop() {
        cooldown = COOLDOWN;
        strikeWindow = 0;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Runs every tick so the window counts real ticks.
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = enderman.getTarget();
        if (target == null) {
            return;
        }
        strikeWindow--;
        // 6.25 is 2.5 squared. A hit zeroes the window, so the goal ends and the cooldown
        // restarts.
        if (enderman.distanceToSqr(target) < 6.25) {
            enderman.doHurtTarget((ServerLevel) enderman.level(), target);
            strikeWindow = 0;
        } else {
            enderman.getNavigation().moveTo(target, 1.3);
        }
    }
}
