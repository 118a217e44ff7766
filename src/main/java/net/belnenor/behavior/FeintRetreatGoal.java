/*
 * When a mob is down to 35% health or less and is targeting a player, it runs to a rally point.
 * The rally point is the first witch found within 32 blocks, or else the average position of at
 * least two other living monsters. It keeps pathing there until it arrives within 3 blocks, the
 * player closes within 3.5 blocks, or the target changes. When the goal stops, every ally from
 * that snapshot that has no target is set on the player, which is the point of luring it.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Below 35% health, lures the player toward nearby allies. */
public final class FeintRetreatGoal extends Goal {
    private static final double HEALTH_THRESHOLD = 0.35;
    private static final double ALLY_SEARCH = 32.0;

    private final PathfinderMob mob;
    private Vec3 rallyPoint;
    private List<Monster> allies;

    public FeintRetreatGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // With 20 max health, the mob acts at 7 health or less.
        if (mob.getHealth() > mob.getMaxHealth() * HEALTH_THRESHOLD) {
            return false;
        }
        if (!(mob.getTarget() instanceof Player)) {
            return false;
        }
        if (mob.tickCount % 20 != 0) {
            return false;
        }
        allies = mob.level().getEntitiesOfClass(Monster.class,
                mob.getBoundingBox().inflate(ALLY_SEARCH), m -> m != mob && m.isAlive());
        // A witch beats the centroid, and with a witch present a single ally is enough.
        Monster witch = allies.stream().filter(m -> m instanceof Witch).findFirst().orElse(null);
        if (witch != null) {
            rallyPoint = witch.position();
            return true;
        }
        if (allies.size() < 2) {
            return false;
        }
        double x = 0, y = 0, z = 0;
        for (Monster ally : allies) {
            x += ally.getX();
            y += ally.getY();
            z += ally.getZ();
        }
        // The rally point is the average position of the allies, so the mob heads into the middle
        // of the group.
        rallyPoint = new Vec3(x / allies.size(), y / allies.size(), z / allies.size());
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target != null && mob.distanceToSqr(target) < 3.5 * 3.5) {
            return false; // it got close; abandon the feint
        }
        // The goal finishes when the mob is within 3 blocks of the rally point.
        return rallyPoint != null && target instanceof Player
                && mob.position().distanceToSqr(rallyPoint) > 3 * 3;
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(rallyPoint.x, rallyPoint.y, rallyPoint.z, 1.15);
    }

    @Override
    public void stop() {
        LivingEntity target = mob.getTarget();
        // allies is the snapshot taken in canUse, so only the monsters found then get the target.
        if (target instanceof Player && allies != null) {
            for (Monster ally : allies) {
                if (ally.isAlive() && ally.getTarget() == null) {
                    ally.setTarget(target);
                }
            }
        }
        rallyPoint = null;
        allies = null;
    }

    @Override
    public void tick() {
        if (mob.horizontalCollision && mob.onGround()) {
            mob.getJumpControl().jump(); // hop over obstacles in the way
        }
        // Issues the path again if navigation gave up or finished before the mob reached the rally
        // point.
        if (mob.getNavigation().isDone() && rallyPoint != null) {
            mob.getNavigation().moveTo(rallyPoint.x, rallyPoint.y, rallyPoint.z, 1.15);
        }
    }
}
