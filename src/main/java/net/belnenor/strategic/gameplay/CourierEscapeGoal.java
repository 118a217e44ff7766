/*
 * A top-priority AI goal that makes a courier mob disengage and travel to a destination, reporting
 * an escape to CounterwarRuntime once it is within 5 blocks horizontally. It runs only while the
 * courier is alive, still belongs to the given operation, and is in the destination's dimension.
 * Every tick it clears the target and aggression, and it recomputes the path after 20 ticks or as
 * soon as navigation finishes.
 */
package net.belnenor.strategic.gameplay;

import java.util.EnumSet;
import java.util.UUID;

import net.belnenor.strategic.DimensionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.levelgen.Heightmap;

final class CourierEscapeGoal extends Goal {
    private final PathfinderMob courier;
    private final UUID operationId;
    private final DimensionPos destination;
    private int repath;

    private CourierEscapeGoal(PathfinderMob courier, UUID operationId, DimensionPos destination) {
        this.courier = courier;
        this.operationId = operationId;
        this.destination = destination;
        // Claiming movement, look, jump and targeting stops lower-priority goals that need them,
        // such as attacking, from running alongside.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP, Flag.TARGET));
    }

    /**
     * Adds at most one goal per operation to a courier, at priority 0, and clears combat state
     * right away rather than waiting for start.
     */
    static void install(PathfinderMob courier, UUID operationId, DimensionPos destination) {
        boolean alreadyInstalled = courier.goalSelector.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .anyMatch(goal -> goal instanceof CourierEscapeGoal escape
                        && escape.operationId.equals(operationId));
        if (!alreadyInstalled) {
            courier.goalSelector.addGoal(0, new CourierEscapeGoal(courier, operationId, destination));
        }
        courier.setTarget(null);
        courier.setAggressive(false);
    }

    @Override
    public boolean canUse() {
        return courier.isAlive()
                && CounterwarRuntime.operationOf(courier).filter(operationId::equals).isPresent()
                && courier.level().dimension().identifier().toString().equals(destination.dimension());
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        repath = 0;
        courier.setTarget(null);
        courier.setAggressive(false);
    }

    @Override
    public void tick() {
        courier.setTarget(null);
        courier.setAggressive(false);
        if (!(courier.level() instanceof ServerLevel level)) {
            return;
        }
        // 25 is 5 blocks squared; height is ignored, so standing above or below the destination
        // still counts as arrived.
        if (horizontalDistanceSqr() <= 25.0D) {
            CounterwarRuntime.courierEscaped(level.getServer(), courier);
            return;
        }
        // repath starts at 0, so the first tick paths immediately; afterwards a new path is
        // requested every 20 ticks, or sooner once navigation reports it is done.
        if (--repath > 0 && !courier.getNavigation().isDone()) {
            return;
        }
        repath = 20;
        int x = destination.blockPos().getX();
        int z = destination.blockPos().getZ();
        int y = destination.blockPos().getY();
        // Aims at the surface height when the destination is loaded, otherwise at the stored Y;
        // 1.35 is the speed multiplier.
        if (level.isLoaded(destination.blockPos())) {
            y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        }
        courier.getNavigation().moveTo(x + 0.5D, y, z + 0.5D, 1.35D);
    }

    @Override
    public void stop() {
        courier.setTarget(null);
        courier.setAggressive(false);
        courier.getNavigation().stop();
    }

    private double horizontalDistanceSqr() {
        double dx = destination.blockPos().getX() + 0.5D - courier.getX();
        double dz = destination.blockPos().getZ() + 0.5D - courier.getZ();
        return dx * dx + dz * dz;
    }
}
