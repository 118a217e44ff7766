/*
 * In daylight, sends an untargeted mob that stands in bright light along a fixed heading toward
 * darker ground, stopping once the light at its feet falls below 7. It only starts when it shares
 * a 10-block area with other monsters or is persistent, and it checks this every 40 ticks. While
 * it runs, it samples five points along its heading every 60 ticks and paths to the darkest one.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;

/** By day, untargeted monsters in groups (or persistent ones) head off toward darker ground. */
public final class DayDispersalGoal extends Goal {
    private static final double DISPERSE_DISTANCE = 40.0;

    private final PathfinderMob mob;
    private final double angle;
    private int repath;

    public DayDispersalGoal(PathfinderMob mob) {
        this.mob = mob;
        // Maps the low 16 bits of the UUID to a fixed heading in [0, 2π). For example, 0x4000
        // gives 0.25, which is π/2, pointing toward +Z.
        this.angle = ((mob.getUUID().getLeastSignificantBits() & 0xFFFFL) / 65536.0) * Math.PI * 2.0;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!mob.level().isBrightOutside() || mob.getTarget() != null) {
            return false;
        }
        if (mob.tickCount % 40 != 0) {
            return false;
        }
        if (inCover()) {
            return false;
        }
        // The box includes the mob itself if it is a Monster, so a size of 2 can mean just one
        // other monster.
        List<Monster> crowd = mob.level().getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(10.0));
        return crowd.size() >= 2 || mob.isPersistenceRequired();
    }

    @Override
    public boolean canContinueToUse() {
        return mob.level().isBrightOutside() && mob.getTarget() == null;
    }

    private boolean inCover() {
        // This is block light or sky light at the feet, with no time-of-day darkening.
        return mob.level().getRawBrightness(mob.blockPosition(), 0) < 7;
    }

    @Override
    public void start() {
        // Resetting to 0 makes the first tick plan a path immediately.
        repath = 0;
    }

    @Override
    public void tick() {
        if (inCover()) {
            mob.getNavigation().stop();
            return;
        }
        if (--repath > 0) {
            return;
        }
        repath = 60;
        BlockPos best = null;
        int bestLight = Integer.MAX_VALUE;
        for (int i = 0; i < 5; i++) {
            // Samples distances of 12, 19, 26, 33 and 40 blocks, with d growing by 7 for each step
            // of i.
            double d = 12.0 + i * (DISPERSE_DISTANCE - 12.0) / 4;
            BlockPos pos = BlockPos.containing(mob.getX() + Math.cos(angle) * d, mob.getY(),
                    mob.getZ() + Math.sin(angle) * d);
            int light = mob.level().getRawBrightness(pos, 0);
            // The strict comparison keeps the nearer point when light levels tie.
            if (light < bestLight) {
                bestLight = light;
                best = pos;
            }
        }
        if (best != null) {
            mob.getNavigation().moveTo(best.getX(), best.getY(), best.getZ(), 1.0);
        }
    }
}
