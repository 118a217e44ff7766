/*
 * Gives a zombie a charge attack against a target it can see from the ground at 5 to 12 blocks.
 * start begins a 15-tick wind-up in which the zombie stops and sends out particles. tick then
 * turns the wind-up into up to 50 ticks of sprinting toward the target at speed 1.6, and contact
 * within 2 blocks deals 1.3 times its attack damage with knockback once. stop ends the sprint and
 * sets a 100-call cooldown.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.zombie.Zombie;

public final class ZombieChargeGoal extends Goal {
    private static final int COOLDOWN = 100;
    private static final int WINDUP = 15;
    private static final int MAX_CHARGE = 50;
    private static final double RANGE_MIN = 5.0;
    private static final double RANGE_MAX = 12.0;

    private final Zombie zombie;
    private int cooldown = 40;
    private int windup;
    private int charging;

    public ZombieChargeGoal(Zombie zombie) {
        this.zombie = zombie;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The first charge becomes possible after 40 calls. A target out of range only sets a
        // 10-call retry, not the full cooldown.
        if (--cooldown > 0) {
            return false;
        }
        LivingEntity target = zombie.getTarget();
        if (target == null || !zombie.hasLineOfSight(target) || !zombie.onGround()) {
            return false;
        }
        double d2 = zombie.distanceToSqr(target);
        if (d2 < RANGE_MIN * RANGE_MIN || d2 > RANGE_MAX * RANGE_MAX) {
            cooldown = 10;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends once both counters reach zero, after a hit or 50 ticks without one, or when the
        // target is lost.
        return (windup > 0 || charging > 0) && zombie.getTarget() != null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        windup = WINDUP;
        charging = 0;
        zombie.getNavigation().stop();
        zombie.playSound(SoundEvents.ZOMBIE_AMBIENT, 1.4F, 0.7F);
    }

    @Override
    public void stop() {
        cooldown = COOLDOWN;
        windup = 0;
        charging = 0;
        zombie.setSprinting(false);
    }

    @Override
    public void tick() {
        LivingEntity target = zombie.getTarget();
        if (target == null) {
            return;
        }
        zombie.getLookControl().setLookAt(target);
        if (windup > 0) {
            // Particles appear when windup is 15, 10 and 5.
            if (windup % 5 == 0) {
                ((ServerLevel) zombie.level()).sendParticles(ParticleTypes.ANGRY_VILLAGER, zombie.getX(),
                        zombie.getEyeY() + 0.4, zombie.getZ(), 2, 0.2, 0.1, 0.2, 0.0);
            }
            // The charge counter is set on the tick the wind-up runs out, so running starts on the
            // next tick.
            if (--windup == 0) {
                charging = MAX_CHARGE;
                zombie.setSprinting(true);
            }
            return;
        }
        if (charging > 0) {
            charging--;
            // Re-pathing every tick follows a target that moves.
            zombie.getNavigation().moveTo(target, 1.6);
            if (charging % 3 == 0) {
                ((ServerLevel) zombie.level()).sendParticles(ParticleTypes.CLOUD, zombie.getX(), zombie.getY() + 0.2,
                        zombie.getZ(), 1, 0.1, 0.0, 0.1, 0.02);
            }
            // 4.0 is 2 blocks squared.
            if (zombie.distanceToSqr(target) < 4.0) {
                float base = (float) zombie.getAttributeValue(Attributes.ATTACK_DAMAGE);
                DamageSource source = zombie.damageSources().mobAttack(zombie);
                // Example: an attack damage of 3 deals 3.9.
                target.hurtServer((ServerLevel) zombie.level(), source, base * 1.3F);
                // Passing the offset from the target toward the zombie pushes the target away from
                // the zombie.
                target.knockback(0.9, zombie.getX() - target.getX(), zombie.getZ() - target.getZ(), source, base);
                // Clearing the counter ends the goal at the next continue check.
                charging = 0;
            }
        }
    }
}
