/*
 * Drives a mob toward one objective of the stronghold targeted by a war operation, then strikes it
 * when close. install adds the goal at most once per operation, at priority 2. canUse picks a
 * target with chooseObjective and keeps only its id. Each later call looks the objective up again
 * through operation, stronghold and objective id in StrategicData, so a disabled or removed target
 * is noticed. tick either re-paths or, once in range, swings and damages on a cooldown, reporting
 * each change to ObjectiveSiegeRuntime; stop clears the id.
 */
package net.belnenor.strategic.gameplay;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.strategic.WarOperation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;

public final class SiegeObjectiveGoal extends Goal {
    /**
     * Squared so it can be compared with distanceToSqr directly, meaning a reach of 3 blocks from
     * the block centre.
     */
    private static final double ATTACK_DISTANCE_SQR = 3.0 * 3.0;
    private final PathfinderMob actor;
    private final UUID operationId;
    /**
     * Null means no target; objective() resolves this id against the current stronghold every time
     * instead of holding the record.
     */
    private UUID objectiveId;
    private int repathCooldown;
    private int attackCooldown;

    private SiegeObjectiveGoal(PathfinderMob actor, UUID operationId) {
        this.actor = actor;
        this.operationId = operationId;
        // Claiming MOVE and LOOK stops other goals that need those controls from running alongside
        // this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public static void install(PathfinderMob actor, UUID operationId) {
        if (actor == null || operationId == null) return;
        // A goal for the same operation id already on the selector makes install a no-op, so
        // repeated calls never stack copies.
        boolean already = actor.goalSelector.getAvailableGoals().stream()
                .anyMatch(wrapped -> wrapped.getGoal() instanceof SiegeObjectiveGoal goal
                        && goal.operationId.equals(operationId));
        if (!already) actor.goalSelector.addGoal(2, new SiegeObjectiveGoal(actor, operationId));
    }

    @Override public boolean canUse() {
        if (!ObjectiveSiegeRuntime.canRunObjectiveGoal(actor, operationId)) return false;
        StrongholdState.Objective objective = chooseObjective();
        if (objective == null) return false;
        objectiveId = objective.id();
        return true;
    }

    @Override public boolean canContinueToUse() {
        if (!ObjectiveSiegeRuntime.canRunObjectiveGoal(actor, operationId)) return false;
        StrongholdState.Objective current = objective();
        // A vanished or disabled target is swapped for a fresh choice rather than ending the goal;
        // it only ends when no candidate is left.
        if (current == null || current.disabled()) {
            current = chooseObjective();
            objectiveId = current == null ? null : current.id();
        }
        return current != null;
    }

    @Override public void start() {
        repathCooldown = 0;
        // With repathCooldown at 0, the first out-of-range tick paths at once; the first strike
        // lands on the tenth in-range tick.
        attackCooldown = 10;
    }

    @Override public void tick() {
        StrongholdState.Objective objective = objective();
        if (objective == null || !(actor.level() instanceof ServerLevel serverLevel)) return;
        BlockPos target = objective.position().blockPos();
        actor.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, 20.0f, 20.0f);
        double distance = actor.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        if (distance > ATTACK_DISTANCE_SQR) {
            // Paths are recomputed every 20 ticks, or sooner when navigation has gone idle, rather
            // than on every tick.
            if (--repathCooldown <= 0 || actor.getNavigation().isDone()) {
                repathCooldown = 20;
                actor.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.05);
            }
            return;
        }
        // Inside reach, the mob halts so it stands and strikes instead of pushing into the block.
        actor.getNavigation().stop();
        if (--attackCooldown > 0) return;
        // Creepers strike every 34 ticks for 14 damage, other mobs every 24 ticks for 6.
        attackCooldown = actor instanceof Creeper ? 34 : 24;
        actor.swing(InteractionHand.MAIN_HAND);
        int damage = actor instanceof Creeper ? 14 : 6;
        StrongholdRuntime.Change changed = StrongholdRuntime.damageObjective(
                StrategicData.get(serverLevel.getServer()), strongholdId(), objective.id(), actor, damage);
        if (changed.changed()) {
            ObjectiveSiegeRuntime.noteObjectiveDamage(serverLevel.getServer(), operationId);
            // When this hit leaves the stronghold defeated, movement is halted.
            if (changed.stronghold().map(StrongholdState::defeated).orElse(false)) {
                actor.getNavigation().stop();
            }
        }
    }

    @Override public void stop() {
        actor.getNavigation().stop();
        objectiveId = null;
    }

    /**
     * Only enabled objectives in the mob's dimension and in loaded chunks qualify. Required ones
     * come first, then lower priority(), then nearer distance, with the id string as the final
     * tie-break so the choice is repeatable; a far required WARD beats a near optional GATE.
     */
    private StrongholdState.Objective chooseObjective() {
        StrongholdState stronghold = stronghold();
        if (stronghold == null || !(actor.level() instanceof ServerLevel level)) return null;
        String dimension = GameplaySupport.dimension(level);
        return stronghold.objectives().stream()
                .filter(objective -> !objective.disabled())
                .filter(objective -> objective.position().dimension().equals(dimension))
                .filter(objective -> level.isLoaded(objective.position().blockPos()))
                .min(Comparator
                        .comparingInt((StrongholdState.Objective objective) -> objective.required() ? 0 : 1)
                        .thenComparingInt(objective -> priority(objective.type()))
                        .thenComparingDouble(objective -> actor.distanceToSqr(
                                objective.position().blockPos().getX() + 0.5,
                                objective.position().blockPos().getY() + 0.5,
                                objective.position().blockPos().getZ() + 0.5))
                        .thenComparing(objective -> objective.id().toString()))
                .orElse(null);
    }

    private StrongholdState.Objective objective() {
        if (objectiveId == null) return null;
        StrongholdState stronghold = stronghold();
        if (stronghold == null) return null;
        return stronghold.objectives().stream().filter(objective -> objective.id().equals(objectiveId)).findFirst().orElse(null);
    }

    private StrongholdState stronghold() {
        if (!(actor.level() instanceof ServerLevel level)) return null;
        StrategicData data = StrategicData.get(level.getServer());
        WarOperation operation = data.operation(operationId).orElse(null);
        // Any missing link (operation, target stronghold id, stronghold) yields null.
        return operation == null ? null : operation.target().strongholdId().flatMap(data::stronghold).orElse(null);
    }

    private UUID strongholdId() {
        if (!(actor.level() instanceof ServerLevel level)) return new UUID(0, 0);
        return StrategicData.get(level.getServer()).operation(operationId)
                .flatMap(operation -> operation.target().strongholdId())
                .orElse(new UUID(0, 0));
    }

    /**
     * A lower number is chosen first; a null type ranks as OTHER, at 7.
     */
    static int priority(StrongholdState.ObjectiveType type) {
        return switch (type == null ? StrongholdState.ObjectiveType.OTHER : type) {
            case GATE -> 0; case WARD -> 1; case WARNING_BELL -> 2; case WAR_STANDARD -> 3;
            case CACHE -> 4; case WAR_TABLE -> 5; case REPAIR_SCAFFOLD -> 6; case OTHER -> 7;
        };
    }
}
