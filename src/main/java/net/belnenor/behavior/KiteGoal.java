/*
 * Gives a bow-holding skeleton a hit-and-run goal. Once its living target is closer than 8 blocks,
 * the skeleton gets a transient 30% speed modifier and is sent to a single waypoint away from and
 * beside the target. It keeps running while that path is unfinished and the target is within 13
 * blocks, and it fires aimed shots through Archery whenever its shot countdown allows. start picks
 * the strafe side and the waypoint, tick only handles jumping and shooting, and stop removes the
 * speed modifier that start added.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

/**
 * A skeleton holding a bow whose target comes within 8 blocks backs off with a
 * speed boost, strafing to alternating sides, and looses aimed shots while the
 * target is more than 4 blocks away and in sight.
 */
public final class KiteGoal extends Goal {
    private static final double TOO_CLOSE = 8.0;
    private static final double COMFORT = 13.0;
    /**
     * ADD_MULTIPLIED_BASE adds 0.30 times the base movement speed, and the fixed id lets start and
     * stop find exactly this modifier.
     */
    private static final AttributeModifier SPEED_BOOST =
            new AttributeModifier(Identifier.fromNamespaceAndPath("escalation", "kite_speed"), 0.30, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

    private final AbstractSkeleton skeleton;
    private int side = 1;
    private int sideSwapTimer;
    private int partingShot;

    public KiteGoal(AbstractSkeleton skeleton) {
        this.skeleton = skeleton;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = skeleton.getTarget();
        // 64.0 is 8 blocks squared. Only this check requires the target to be alive;
        // canContinueToUse does not recheck it.
        return target != null && target.isAlive() && Archery.hasBow(skeleton)
                && skeleton.distanceToSqr(target) < 64.0;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = skeleton.getTarget();
        // start sets only one waypoint, so the run ends when the navigation reaches it. 169.0 is
        // 13 blocks squared.
        return target != null && Archery.hasBow(skeleton) && !skeleton.getNavigation().isDone()
                && skeleton.distanceToSqr(target) < 169.0;
    }

    @Override
    public void stop() {
        AttributeInstance attr = skeleton.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(SPEED_BOOST.id());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        AttributeInstance attr = skeleton.getAttribute(Attributes.MOVEMENT_SPEED);
        // Adding only when absent keeps a single copy of the boost on the attribute.
        if (attr != null && attr.getModifier(SPEED_BOOST.id()) == null) {
            attr.addTransientModifier(SPEED_BOOST);
        }
        // The counter drops once per start, so the strafe side flips every 3 to 6 runs. From its
        // initial 0, the first run already flips side from 1 to -1.
        sideSwapTimer--;
        if (sideSwapTimer <= 0) {
            sideSwapTimer = 3 + skeleton.getRandom().nextInt(4);
            side = -side;
        }
        LivingEntity target = skeleton.getTarget();
        if (target == null) return;

        double dx = skeleton.getX() - target.getX();
        double dz = skeleton.getZ() - target.getZ();
        // Floored at 0.001 so a skeleton standing on the target's x and z does not divide by zero.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // Point 8 blocks further away from the target, offset sideways for the strafe.
        double wx = skeleton.getX() + dx / len * 8.0 + (-dz / len) * side * 3.0;
        double wz = skeleton.getZ() + dz / len * 8.0 + (dx / len) * side * 3.0;
        skeleton.getNavigation().moveTo(wx, skeleton.getY(), wz, 1.35);
    }

    @Override
    public void tick() {
        if (skeleton.horizontalCollision && skeleton.onGround()) {
            skeleton.getJumpControl().jump();
        }
        LivingEntity target = skeleton.getTarget();
        if (target == null) return;

        // partingShot counts down every tick and is not reset in start, so the 25-tick spacing
        // between shots holds across runs. 16.0 limits shots to targets more than 4 blocks away.
        if (--partingShot <= 0 && skeleton.distanceToSqr(target) > 16.0
                && skeleton.hasLineOfSight(target)) {
            partingShot = 25;
            skeleton.getLookControl().setLookAt(target);
            Archery.fireAimedShot(skeleton, target);
        }
    }
}
