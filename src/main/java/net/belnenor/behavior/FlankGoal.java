/*
 * Makes a mob with a target between 6 and 28 blocks away circle to a bearing offset from the line
 * between target and mob. Every 20 ticks it picks a waypoint, sidestepping when crowded. The
 * static helpers keep exactly one FlankGoal on a mob. Generic flankers are tagged, take their
 * angle from the UUID, and are skipped whenever SquadManager reports a durable squad identity.
 * pickWaypoint chooses among three nearby candidate spots using the squad's approach style.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.List;

import net.belnenor.squad.SquadManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Moves to a fixed angle around a target, repathing every second.
 * For generic flankers the angle lies within ±140° and is derived from the
 * mob's UUID, so the same mob always takes the same position.
 */
public final class FlankGoal extends Goal {
    /** Tag carried by every generic flanker; see installGeneric / restoreGeneric. */
    public static final String GENERIC_TAG = "escalation.flank";

    private static final double MIN_RANGE = 6.0; // don't flank inside this
    /**
     * Range checks compare squared distances, so 6 and 28 become 36 and 784.
     */
    private static final double MAX_RANGE = 28.0;

    private final PathfinderMob mob;
    private final double angleRad;
    private int repath;

    public FlankGoal(PathfinderMob mob, double angleDegrees) {
        this.mob = mob;
        this.angleRad = Math.toRadians(angleDegrees);
        setFlags(EnumSet.of(Flag.MOVE));
    }

    /** Tags the mob as a generic flanker and installs the goal unless it belongs to a squad. */
    public static void installGeneric(PathfinderMob mob) {
        mob.addTag(GENERIC_TAG);
        // The tag stays on squad members, but the goal is not installed for them.
        if (SquadManager.hasDurableSquadIdentity(mob)) {
            return;
        }
        replace(mob, 3, genericAngle(mob));
    }

    /** Reload-safe: only generic flankers restore; squad members keep their own flank. */
    public static void restoreGeneric(PathfinderMob mob) {
        if (mob.entityTags().contains(GENERIC_TAG) && !SquadManager.hasDurableSquadIdentity(mob)) {
            replace(mob, 3, genericAngle(mob));
        }
    }

    /** Removes every FlankGoal instance, whatever its angle. */
    public static void removeAll(PathfinderMob mob) {
        mob.goalSelector.removeAllGoals(g -> g instanceof FlankGoal);
    }

    private static void replace(PathfinderMob mob, int priority, double angleDegrees) {
        // Removing first ensures a mob never holds two FlankGoals with different angles.
        removeAll(mob);
        mob.goalSelector.addGoal(priority, new FlankGoal(mob, angleDegrees));
    }

    public static double genericAngle(PathfinderMob mob) {
        // floorMod keeps the remainder in 0..279 even for negative bits, and the shift gives
        // -140..139. For example, bits of -1 give 279, which becomes 139.
        return (double) Math.floorMod(mob.getUUID().getLeastSignificantBits(), 280L) - 140.0;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return false;
        }
        double d2 = mob.distanceToSqr(target);
        return d2 > MIN_RANGE * MIN_RANGE && d2 < MAX_RANGE * MAX_RANGE;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void tick() {
        // repath starts at 0, so the first tick plans a waypoint, and later ones replan every 20
        // ticks.
        if (--repath > 0) {
            return;
        }
        repath = 20;
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        Vec3 toMob = mob.position().subtract(target.position());
        // The offset is added to the mob's current bearing from the target. Because that bearing
        // is measured again at every replan, the waypoint moves around the target as the mob
        // moves.
        double angle = Math.atan2(toMob.z, toMob.x) + angleRad;
        // The waypoint sits at 60% of the current distance, but at least 4 blocks. For example, 20
        // blocks away gives 12.
        double dist = Math.max(4.0, toMob.length() * 0.6);
        Vec3 waypoint = pickWaypoint(target, angle, dist);

        List<Monster> crowd = mob.level().getEntitiesOfClass(Monster.class,
                mob.getBoundingBox().inflate(2.5), m -> m != mob && m.isAlive());
        if (!crowd.isEmpty()) {
            // The lowest bit of the UUID's high half picks a side, so crowded mobs step 4 blocks
            // perpendicular in a steady direction instead of piling up.
            double side = (mob.getUUID().getMostSignificantBits() & 1L) == 0 ? 1 : -1;
            double perp = angle + side * Math.PI / 2;
            waypoint = waypoint.add(Math.cos(perp) * 4, 0, Math.sin(perp) * 4);
        }
        mob.getNavigation().moveTo(waypoint.x, waypoint.y, waypoint.z, 1.05);
    }

    private Vec3 pickWaypoint(LivingEntity target, double angle, double dist) {
        String approach = SquadManager.approachOf(mob);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = -1; i <= 1; i++) {
            // Three candidates are spread 0.35 rad apart, about 20°, around the chosen bearing.
            double a = angle + i * 0.35;
            double x = target.getX() + Math.cos(a) * dist;
            double z = target.getZ() + Math.sin(a) * dist;
            BlockPos ground = mob.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(x, 0, z));
            // approach_high picks the highest ground, approach_dark picks the lowest light just
            // above the ground, and anything else keeps the centre candidate.
            double score = switch (approach) {
                case "approach_high" -> ground.getY();
                case "approach_dark" -> -mob.level().getRawBrightness(ground.above(), 0);
                default -> -Math.abs(i); // prefer the central line
            };
            if (score > bestScore) {
                bestScore = score;
                best = new Vec3(x, ground.getY(), z);
            }
        }
        // Every score is finite, so the first candidate always beats negative infinity and best is
        // never null.
        return best;
    }
}
