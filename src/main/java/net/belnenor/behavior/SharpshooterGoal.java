package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

/**
 * A skeleton's own aimed shot, fired at mid range while it has line of sight and holds a bow.
 */
public final class SharpshooterGoal extends Goal {

    private final AbstractSkeleton skeleton;
    /**
     * First shot check waits 30 canUse calls.
     */
    private int cooldown = 30;

    public SharpshooterGoal(AbstractSkeleton skeleton) {
        this.skeleton = skeleton;
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Counts down once per canUse call, including the calls made through the default
        // canContinueToUse.
        if (--this.cooldown > 0) return false;
        // Short idle-poll so the shot fires soon after the target comes into range.
        this.cooldown = 8;
        LivingEntity target = this.skeleton.getTarget();
        if (target == null || !this.skeleton.hasLineOfSight(target) || !Archery.hasBow(this.skeleton)) return false;
        double distSqr = this.skeleton.distanceToSqr(target);
        // Squared band: fires only between 7 and 26 blocks.
        return distSqr > 7.0 * 7.0 && distSqr < 26.0 * 26.0;
    }

    /**
     * A single shot per start. Resetting the cooldown here makes the next canUse return false,
     * which ends the goal.
     */
    @Override
    public void start() {
        LivingEntity target = this.skeleton.getTarget();
        if (target != null) {
            this.skeleton.getLookControl().setLookAt(target);
            Archery.fireAimedShot(this.skeleton, target);
        }
        // 45–64 ticks until the next shot.
        this.cooldown = 45 + this.skeleton.getRandom().nextInt(20);
    }
}
