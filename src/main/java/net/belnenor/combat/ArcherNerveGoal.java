package net.belnenor.combat;

import java.util.EnumSet;

import net.belnenor.behavior.Archery;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Short movement bursts for bow-carrying archers fighting a player:
 *
 *  - target is drawing a ranged weapon at us → SIDESTEP: a sideways shove with a small hop;
 *  - target is blocking while facing us within 16 blocks → CIRCLE: move around the target;
 *  - the archer has stayed near one spot for too long → RELOCATE to a random nearby point.
 */
public final class ArcherNerveGoal extends Goal {
    private final AbstractSkeleton archer;
    private Burst burst;
    private int burstTicks;
    private double circleDir = 1.0;
    private Vec3 camped;      // where the archer has been holding (at most) still
    private int campedTicks;

    private enum Burst { SIDESTEP, CIRCLE, RELOCATE }

    public ArcherNerveGoal(AbstractSkeleton archer) {
        this.archer = archer;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Only a living player within 30 blocks, and only while the archer holds a bow.
        if (!(archer.getTarget() instanceof Player target) || !target.isAlive() || archer.distanceToSqr(target) > 30 * 30 || !Archery.hasBow(archer)) {
            return false;
        }
        // The camp clock: counts checks spent within ~1.6 blocks of the last anchor point.
        if (camped == null || archer.position().distanceToSqr(camped) > 2.5) {
            camped = archer.position();
            campedTicks = 0;
        } else if (++campedTicks > 45) {
            burst = Burst.RELOCATE;
            return true;
        }
        if (CombatRing.isDrawingAt(target, archer)) {
            burst = Burst.SIDESTEP;
            return true;
        }
        if (target.isBlocking() && CombatRing.isFacing(target, archer, 0.6) && archer.distanceToSqr(target) < 16 * 16) {
            burst = Burst.CIRCLE;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // A burst ends when its counter reaches zero, the target stops being a player, or the bow
        // is gone.
        return burstTicks > 0 && archer.getTarget() instanceof Player && Archery.hasBow(archer);
    }

    @Override
    public void start() {
        // Durations are in ticks.
        burstTicks = switch (burst) {
            case SIDESTEP -> 8;
            case CIRCLE -> 30;
            case RELOCATE -> 20;
        };
        // Each burst picks a fresh circling direction.
        circleDir = archer.getRandom().nextBoolean() ? 1.0 : -1.0;
        // An instant lateral shove relative to the target's view direction.
        if (burst == Burst.SIDESTEP && archer.onGround() && archer.getTarget() instanceof Player target) {
            Vec3 side = target.getViewVector(1.0F).cross(new Vec3(0, 1, 0)).normalize()
                    .scale(archer.getRandom().nextBoolean() ? 0.7 : -0.7);
            archer.setDeltaMovement(archer.getDeltaMovement().add(side.x, 0.25, side.z));
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // The counter drops before the target check, so a burst still runs out if the target
        // changes.
        burstTicks--;
        if (!(archer.getTarget() instanceof Player target)) {
            return;
        }
        switch (burst) {
            case CIRCLE -> {
                // Step around the target at no less than 9 blocks; stop once it no longer blocks toward us.
                double angle = Math.atan2(archer.getZ() - target.getZ(), archer.getX() - target.getX()) + circleDir * 0.25;
                double dist = Math.max(9.0, Math.sqrt(archer.distanceToSqr(target)));
                // Re-paths every 3 ticks rather than every tick.
                if (archer.tickCount % 3 == 0) {
                    archer.getNavigation().moveTo(target.getX() + Math.cos(angle) * dist,
                            target.getY(), target.getZ() + Math.sin(angle) * dist, 1.15D);
                }
                if (!target.isBlocking() || !CombatRing.isFacing(target, archer, 0.6)) {
                    burstTicks = 0;
                }
            }
            case RELOCATE -> {
                // Pick a random point 7 blocks away on the first tick of the burst.
                if (burstTicks == 19) {
                    double angle = archer.getRandom().nextDouble() * Math.PI * 2;
                    archer.getNavigation().moveTo(archer.getX() + Math.cos(angle) * 7.0,
                            archer.getY(), archer.getZ() + Math.sin(angle) * 7.0, 1.1D);
                    // A relocation restarts the camp clock.
                    campedTicks = 0;
                }
            }
            case SIDESTEP -> { /* the shove in start() is all */ }
        }
    }
}
