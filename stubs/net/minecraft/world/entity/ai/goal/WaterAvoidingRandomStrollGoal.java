// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: now and then walks to a random dry spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return mob.getTarget() == null && mob.getNavigation().isDone() && mob.getRandom().nextInt(120) == 0;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && mob.getTarget() == null; }

    @Override
    public void start() {
        // Tries one random spot and walks nowhere if it is water; Minecraft's canUse searches for
        // a land spot instead.
        BlockPos spot = mob.blockPosition().offset(mob.getRandom().nextInt(21) - 10, 0, mob.getRandom().nextInt(21) - 10);
        if (!mob.level().getFluidState(spot).is(FluidTags.WATER)) mob.getNavigation().moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, speed);
    }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
