/*
 * Makes a creeper with a visible target 8 to 16 blocks away sprint at it at speed 1.55, trailing
 * smoke. When it gets within 4.5 blocks it ignites, but only if at most one other living monster
 * stands near the target. A single cooldown counter gates canUse: it starts at 60, drops to 10 for
 * a quick retry when the range is wrong, and is set to 140 after every run.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;

/** Sprints at a target from mid range, then ignites when close and few allies stand near the target. */
public final class CreeperSprintGoal extends Goal {
    private static final double RUNWAY_MIN = 8.0;
    private static final double RUNWAY_MAX = 16.0;
    private static final double IGNITE_RANGE = 4.5;
    private static final int COOLDOWN = 140;

    private final Creeper creeper;
    private int cooldown = 60;
    private boolean running;

    public CreeperSprintGoal(Creeper creeper) {
        this.creeper = creeper;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (--cooldown > 0) {
            return false;
        }
        LivingEntity target = creeper.getTarget();
        if (target == null || !creeper.hasLineOfSight(target)) {
            return false;
        }
        double d2 = creeper.distanceToSqr(target);
        if (d2 < RUNWAY_MIN * RUNWAY_MIN || d2 > RUNWAY_MAX * RUNWAY_MAX) {
            // The target is visible but out of range, so the creeper tries again after 10 calls.
            cooldown = 10;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends once the creeper is ignited, either by this goal or by another cause.
        return running && creeper.getTarget() != null && !creeper.isIgnited();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
        // The long cooldown applies however the run ended, whether by ignition, a lost target, or
        // another goal taking over.
        cooldown = COOLDOWN;
        creeper.setSprinting(false);
    }

    @Override
    public void tick() {
        LivingEntity target = creeper.getTarget();
        if (target == null) {
            return;
        }
        creeper.setSprinting(true);
        creeper.getNavigation().moveTo(target, 1.55);
        if (creeper.tickCount % 3 == 0) {
            ((ServerLevel) creeper.level()).sendParticles(ParticleTypes.LARGE_SMOKE,
                    creeper.getX(), creeper.getY() + 0.3, creeper.getZ(), 1, 0.1, 0.05, 0.1, 0.01);
        }
        if (creeper.distanceToSqr(target) < IGNITE_RANGE * IGNITE_RANGE) {
            // Counts other living monsters inside the target's box grown by 3.5 blocks. The
            // creeper ignites only when there are 0 or 1, so it avoids blasting a crowd of allies.
            long allies = creeper.level().getEntitiesOfClass(Monster.class, target.getBoundingBox().inflate(3.5),
                    m -> m != creeper && m.isAlive()).size();
            if (allies <= 1) {
                creeper.ignite();
                running = false;
            }
        }
    }
}
