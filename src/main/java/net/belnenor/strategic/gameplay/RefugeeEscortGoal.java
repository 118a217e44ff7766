/*
 * Steers a refugee-tagged villager towards its destination in legs of at most 24 blocks. On
 * arrival it asks SettlementRuntime.arrived to mark the refugee sheltered, then removes the
 * refugee tags. The goal stays active only while the villager is alive, carries REFUGEE_TAG and is
 * in the destination's dimension, so removing the tags ends it. install is the only way a goal is
 * created.
 */
package net.belnenor.strategic.gameplay;

import java.util.EnumSet;
import java.util.UUID;

import net.belnenor.strategic.DimensionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.villager.Villager;

/** Server-side job that moves a tagged refugee towards its requested destination. */
final class RefugeeEscortGoal extends Goal {
    private final Villager villager;
    private final UUID settlementId;
    private final UUID coalitionId;
    private final DimensionPos destination;
    /**
     * Ticks left before a new path is requested; start sets it to 0, so the first tick paths at
     * once.
     */
    private int repath;

    private RefugeeEscortGoal(Villager villager, UUID settlementId, UUID coalitionId, DimensionPos destination) {
        this.villager = villager;
        this.settlementId = settlementId;
        this.coalitionId = coalitionId;
        this.destination = destination;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Adds the goal unless the villager already has one for the same settlement. */
    static void install(Villager villager, UUID settlementId, UUID coalitionId, DimensionPos destination) {
        // Duplicates are judged by settlement id alone, so a villager evacuated again for the same
        // settlement keeps its existing goal and that goal's destination.
        boolean present = villager.goalSelector.getAvailableGoals().stream().anyMatch(goal -> {
            Goal candidate = goal.getGoal();
            return candidate instanceof RefugeeEscortGoal escort && escort.settlementId.equals(settlementId);
        });
        if (!present) {
            // Priority 1 lets this goal outrank the villager's lower-priority movement goals.
            villager.goalSelector.addGoal(1, new RefugeeEscortGoal(villager, settlementId, coalitionId, destination));
        }
    }

    @Override
    public boolean canUse() {
        // The dimension check compares the level's identifier string with the stored destination
        // dimension, so the goal goes idle while the villager is elsewhere.
        return villager.isAlive() && villager.entityTags().contains(SettlementRuntime.REFUGEE_TAG)
            && villager.level().dimension().identifier().toString().equals(destination.dimension());
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void tick() {
        if (!(villager.level() instanceof ServerLevel level)) return;
        // Arrival zone: at most 5 blocks from the block centre horizontally (25 = 5 squared) and
        // at most 10 blocks vertically.
        if (horizontalDistanceSqr() <= 25.0
            && Math.abs(villager.getY() - destination.blockPos().getY()) <= 10.0) {
            // If arrived returns false (schema not writable), the tags stay, and the check is
            // retried on every tick while the villager remains in the zone.
            if (SettlementRuntime.arrived(level.getServer(), settlementId, villager.getUUID())) {
                SettlementRuntime.clearRefugeeTags(villager);
                villager.getNavigation().stop();
            }
            // Returning here keeps the villager from requesting new paths while it waits inside
            // the arrival zone.
            return;
        }
        // Pre-decrement: a new path is requested only after 30 ticks have passed since the last
        // one, or sooner once the current path is done.
        if (--repath > 0 && !villager.getNavigation().isDone()) return;
        repath = 30;

        double dx = destination.blockPos().getX() + 0.5 - villager.getX();
        double dz = destination.blockPos().getZ() + 0.5 - villager.getZ();
        // The floor of 0.001 avoids dividing by zero when the villager stands on the destination
        // column.
        double distance = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // Example: with the target 100 blocks east, the waypoint is 24 blocks east; with the
        // target 10 blocks away, the stride is 10 and the waypoint is the destination centre.
        double stride = Math.min(24.0, distance);
        double x = villager.getX() + dx / distance * stride;
        double z = villager.getZ() + dz / distance * stride;
        // The target height is the destination's Y, and the speed modifier is 0.9.
        villager.getNavigation().moveTo(x, destination.blockPos().getY(), z, 0.9);
    }

    @Override
    public void stop() {
        villager.getNavigation().stop();
    }

    /**
     * Measured to the block centre (+0.5) so that it matches the waypoint maths in tick.
     */
    private double horizontalDistanceSqr() {
        double dx = destination.blockPos().getX() + 0.5 - villager.getX();
        double dz = destination.blockPos().getZ() + 0.5 - villager.getZ();
        return dx * dx + dz * dz;
    }
}
