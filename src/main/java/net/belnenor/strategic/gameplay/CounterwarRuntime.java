/*
 * Runs the counterwar missions a coalition can undertake against the horde, with all state kept in
 * StrategicData operations: phase, outcome, runtime markers and actor list. An offer is created
 * against a theater and target, a coalition member accepts it, and progress reports accumulate
 * until normalized progress reaches 1. A completed victory is then settled by reserving and
 * committing intercepted theater logistics and, separately, by handing one trophy item to the
 * chosen recipient. A dawn debrief closes out a coalition's earliest undebriefed mission,
 * cancelling it if still open and settling an unclaimed victory. Courier interception missions
 * also have a physical husk, tagged with the operation id, which tick and load reconciliation
 * spawn near members, restore or retire; its death or escape resolves the mission.
 */
package net.belnenor.strategic.gameplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.belnenor.content.ContentKeys;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.DawnDebrief;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.FrontCellKey;
import net.belnenor.strategic.LogisticsPool;
import net.belnenor.strategic.LogisticsService;
import net.belnenor.strategic.SettlementState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicService;
import net.belnenor.strategic.StrategicSite;
import net.belnenor.strategic.TheaterState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.WarResources;
import net.belnenor.strategic.WarfrontData;
import net.belnenor.strategic.WarfrontService;
import net.belnenor.upgrade.MobUpgrader;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Lifecycle of counterwar operations: offers, progress, rewards, debriefs and courier actors. */
public final class CounterwarRuntime {
    /**
     * Prefix of the entity tag that links an actor to its operation; the operation UUID string is
     * appended and operationOf parses it back. Both tagActor and clearActorTag strip every tag
     * with this prefix first.
     */
    public static final String ACTOR_TAG_PREFIX = "escalation.counterwar_operation:";
    /**
     * Activation radius in blocks around the courier origin; memberNear compares squared
     * distances, 144 × 144 = 20736, so no square root is taken.
     */
    private static final double COURIER_ACTIVATION_RADIUS = 144.0;
    /**
     * Distance handed to StrategicRules.courierEscapeOffset when computing where a courier flees
     * to.
     */
    private static final int COURIER_ESCAPE_DISTANCE = 96;

    /**
     * Maps each counterwar mission onto a WarOperation.Type; note that LIBERATE_SETTLEMENT stores
     * as RESCUE_REFUGEES and SCOUT_THEATRE as RECON_FRONT. Operations of any other type are not
     * counterwar missions.
     */
    public enum MissionKind {
        INTERCEPT_COURIER(WarOperation.Type.INTERCEPT_COURIER),
        SABOTAGE_DEPOT(WarOperation.Type.SABOTAGE_DEPOT),
        PLANT_FALSE_ORDERS(WarOperation.Type.PLANT_FALSE_ORDERS),
        LIBERATE_SETTLEMENT(WarOperation.Type.RESCUE_REFUGEES),
        SCOUT_THEATRE(WarOperation.Type.RECON_FRONT);
        private final WarOperation.Type operationType;
        private final double requiredProgress;
        private final WarResources hordeDisruption;
        /**
         * Runs during enum class initialization, so the required progress and horde disruption are
         * read from StrategicRules once and cached for the life of the class.
         */
        MissionKind(WarOperation.Type operationType) {
            StrategicRules.CounterwarRule rule = StrategicRules.counterwarRule(operationType);
            this.operationType = operationType;
            this.requiredProgress = rule.requiredProgress();
            this.hordeDisruption = rule.hordeDisruption();
        }
        public WarOperation.Type operationType() { return operationType; }
        public double requiredProgress() { return requiredProgress; }
        public WarResources hordeDisruption() { return hordeDisruption; }
        /**
         * Linear search over the constants; an empty result is how callers filter non-counterwar
         * operations out of a coalition's operation list.
         */
        public static Optional<MissionKind> of(WarOperation.Type type) {
            for (MissionKind value : values()) if (value.operationType == type) return Optional.of(value);
            return Optional.empty();
        }
    }

    /**
     * Outcome codes returned inside Change by every public mutator; SCHEMA_TOO_NEW means the
     * stored data may not be written.
     */
    public enum Result {
        SUCCESS, NOT_FOUND, NOT_AUTHORIZED, ALREADY_ACTIVE, INVALID_TARGET, INVALID_PHASE, EXPIRED, REWARD_ALREADY_CLAIMED,
        SCHEMA_TOO_NEW
    }
    /**
     * changed is true only when an operation was stored; operation is empty on early failures such
     * as NOT_FOUND, and otherwise carries the stored or inspected operation.
     */
    public record Change(Result result, Optional<WarOperation> operation, boolean changed) {}
    private CounterwarRuntime() {}

    /**
     * Returns the first counterwar operation that is not in a terminal phase, in the order
     * GameplaySupport.coalitionOperations yields them; offer uses this to allow only one open
     * counterwar mission per coalition.
     */
    public static Optional<WarOperation> current(StrategicData data, UUID coalitionId) {
        return GameplaySupport.coalitionOperations(data, coalitionId).stream()
                .filter(operation -> MissionKind.of(operation.type()).isPresent())
                .filter(operation -> !operation.phase().terminal())
                .findFirst();
    }

    /**
     * Checks run in order: writable schema, known coalition, no open mission, then theater
     * ownership and a real target. Duration is floored at 200 ticks and added with saturation, so
     * now = 1000 with durationTicks = 50 gives a deadline of 1200, and a huge duration cannot
     * overflow.
     */
    public static Change offer(StrategicData data, UUID coalitionId, MissionKind kind,
                               UUID theaterId, WarOperation.Target target, long now, long durationTicks,
                               long seed) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        if (data.coalition(coalitionId).isEmpty()) return change(Result.NOT_FOUND, null, false);
        // The already open operation is returned so the caller can show what blocks the new offer.
        if (current(data, coalitionId).isPresent()) return change(Result.ALREADY_ACTIVE, current(data, coalitionId).get(), false);
        TheaterState theater = data.theater(theaterId).orElse(null);
        // The theater must belong to the offering coalition; a NONE target is rejected like a
        // missing one.
        if (theater == null || !theater.coalitionId().equals(coalitionId) || kind == null
                || target == null || target.equals(WarOperation.Target.NONE)) {
            return change(Result.INVALID_TARGET, null, false);
        }
        UUID operationId = UUID.randomUUID();
        long deadline = GameplaySupport.saturatedAdd(now, Math.max(200L, durationTicks));
        // The raw_progress marker starts at zero; progress keeps it in thousandths.
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                "counterwar_offered", deadline, 0, false, Map.of("raw_progress", 0L));
        WarOperation operation = new WarOperation(operationId, coalitionId, kind.operationType(),
                WarOperation.Phase.OFFERED, WarOperation.Outcome.PENDING,
                Optional.of(theaterId), target, now, now, seed, Map.of(), List.of(),
                WarResources.ZERO, runtime, false);
        // The operation is attached to the Change even when storing fails, but changed is then
        // false and the result is reported as INVALID_TARGET.
        var stored = StrategicService.putOperation(data, operation);
        return change(stored == net.belnenor.strategic.StrategicService.Result.SUCCESS ? Result.SUCCESS : Result.INVALID_TARGET, operation,
                stored == net.belnenor.strategic.StrategicService.Result.SUCCESS);
    }

    /** Builds a deterministic target from the coalition's strategic/warfront knowledge. */
    public static Change offerBest(StrategicData data, UUID coalitionId, MissionKind kind,
                                   UUID theaterId, DimensionPos scoutingTarget,
                                   long now, long durationTicks, long seed) {
        // Delegates with no warfront data, which makes knownTo accept every discovered site.
        return offerBest(data, null, coalitionId, kind, theaterId, scoutingTarget, now, durationTicks, seed);
    }

    /**
     * Chooses a target deterministically per mission kind within the theater's dimension, then
     * delegates to offer. A missing theater or kind yields NOT_FOUND here, whereas offer itself
     * reports INVALID_TARGET for them.
     */
    public static Change offerBest(StrategicData data, WarfrontData warfront, UUID coalitionId, MissionKind kind,
                                   UUID theaterId, DimensionPos scoutingTarget,
                                   long now, long durationTicks, long seed) {
        TheaterState theater = data.theater(theaterId).orElse(null);
        if (theater == null || kind == null) return change(Result.NOT_FOUND, null, false);
        WarOperation.Target target = switch (kind) {
            case INTERCEPT_COURIER -> siteTarget(data, warfront, coalitionId, theater.dimension(), StrategicSite.SiteType.CONVOY);
            // Depots are preferred; a forge is only chosen when no eligible depot exists.
            case SABOTAGE_DEPOT -> firstSiteTarget(data, warfront, coalitionId, theater.dimension(), StrategicSite.SiteType.DEPOT, StrategicSite.SiteType.FORGE);
            case PLANT_FALSE_ORDERS -> siteTarget(data, warfront, coalitionId, theater.dimension(), StrategicSite.SiteType.RELAY);
            case LIBERATE_SETTLEMENT -> settlementTarget(data, theater.dimension());
            // Scouting uses only the caller-supplied position; a null position leaves the target
            // NONE and the offer is refused.
            case SCOUT_THEATRE -> scoutingTarget == null ? WarOperation.Target.NONE
                    : new WarOperation.Target(Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.of(scoutingTarget));
        };
        if (target.equals(WarOperation.Target.NONE)) return change(Result.INVALID_TARGET, null, false);
        return offer(data, coalitionId, kind, theaterId, target, now, durationTicks, seed);
    }

    /**
     * Moves an OFFERED operation to ACTIVE with the accepting player as the sole participant. The
     * phase deadline and markers carry over, so raw_progress survives, and only the subphase label
     * changes.
     */
    public static Change accept(StrategicData data, UUID operationId, UUID playerId, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null) return change(Result.NOT_FOUND, null, false);
        CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
        if (coalition == null || !coalition.contains(playerId)) return change(Result.NOT_AUTHORIZED, operation, false);
        if (operation.phase() != WarOperation.Phase.OFFERED) return change(Result.INVALID_PHASE, operation, false);
        // Strictly greater, so the deadline tick itself still counts as on time. A late accept
        // stores the offer as FAILED/CANCELLED and reports EXPIRED with changed true.
        if (now > operation.runtime().phaseDeadline()) {
            WarOperation expired = fail(operation, now, WarOperation.Outcome.CANCELLED);
            data.putOperation(expired);
            return change(Result.EXPIRED, expired, true);
        }
        Map<UUID, WarOperation.Participation> participants = new LinkedHashMap<>();
        participants.put(playerId, new WarOperation.Participation(0, 0, 0, false));
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState("counterwar_active",
                operation.runtime().phaseDeadline(), 0, false, operation.runtime().markers());
        WarOperation active = GameplaySupport.operation(operation, WarOperation.Phase.ACTIVE,
                WarOperation.Outcome.PENDING, now, Map.copyOf(participants), operation.actors(), runtime, false);
        data.putOperation(active);
        return change(Result.SUCCESS, active, true);
    }

    /**
     * Adds a member's contribution to an ACTIVE mission, with the same authorization and deadline
     * checks as accept. The amount is also credited to the player's participation objective, which
     * later ranks reward recipients.
     */
    public static Change progress(StrategicData data, UUID operationId, UUID playerId,
                                  double amount, long activeTicks, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null) return change(Result.NOT_FOUND, null, false);
        CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
        if (coalition == null || !coalition.contains(playerId)) return change(Result.NOT_AUTHORIZED, operation, false);
        if (operation.phase() != WarOperation.Phase.ACTIVE) return change(Result.INVALID_PHASE, operation, false);
        if (now > operation.runtime().phaseDeadline()) {
            WarOperation expired = fail(operation, now, WarOperation.Outcome.CANCELLED);
            data.putOperation(expired);
            return change(Result.EXPIRED, expired, true);
        }
        MissionKind kind = MissionKind.of(operation.type()).orElse(null);
        if (kind == null) return change(Result.INVALID_TARGET, operation, false);
        // raw_progress is stored as a long in thousandths: a marker of 2500 with amount 0.75 gives
        // raw 3.25, which is stored back as 3250. Negative amounts and markers clamp to zero, so
        // progress never goes down.
        double raw = Math.max(0, operation.runtime().markers().getOrDefault("raw_progress", 0L))
                / 1000.0 + Math.max(0, amount);
        // Scaled against the kind's required progress by StrategicRules; a value of 1.0 or more
        // ends the mission.
        double normalized = normalizedProgress(kind, raw);
        LinkedHashMap<String, Long> markers = new LinkedHashMap<>(operation.runtime().markers());
        markers.put("raw_progress", Math.round(raw * 1000));
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                operation.runtime().subphase(), operation.runtime().phaseDeadline(), normalized,
                operation.runtime().rewardClaimed(), Map.copyOf(markers));
        // Participation is recorded first, then the second call overlays the new runtime state
        // onto the participation-updated operation, keeping its phase and outcome.
        WarOperation updated = GameplaySupport.addParticipation(operation, playerId, 0, Math.max(0, amount),
                activeTicks, false, now);
        updated = GameplaySupport.operation(updated, updated.phase(), updated.outcome(), now, updated.participants(),
                updated.actors(), runtime, updated.effectsApplied());
        // Reaching the requirement hands the operation to GameplaySupport.resolve in the same
        // write, so no extra call is needed to finish it.
        if (normalized >= 1.0) updated = GameplaySupport.resolve(updated, true, now, false);
        data.putOperation(updated);
        return change(Result.SUCCESS, updated, true);
    }

    /**
     * Settles the strategic side of a COMPLETE coalition victory once. The intercepted share of
     * the horde disruption is reserved against the theater's logistics under the operation id,
     * then committed.
     */
    public static Change claimReward(StrategicData data, UUID operationId, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null) return change(Result.NOT_FOUND, null, false);
        if (operation.outcome() != WarOperation.Outcome.COALITION_VICTORY
                || operation.phase() != WarOperation.Phase.COMPLETE) {
            return change(Result.INVALID_PHASE, operation, false);
        }
        if (operation.runtime().rewardClaimed()) return change(Result.REWARD_ALREADY_CLAIMED, operation, false);
        MissionKind kind = MissionKind.of(operation.type()).orElse(null);
        if (kind == null || operation.theaterId().isEmpty()) return change(Result.INVALID_TARGET, operation, false);
        TheaterState theater = data.theater(operation.theaterId().get()).orElse(null);
        if (theater == null) return change(Result.INVALID_TARGET, operation, false);
        // The interception is bounded by what the theater currently has available, so it cannot
        // take more than the pool holds.
        WarResources intercepted = StrategicRules.boundedInterception(kind.hordeDisruption(), theater.logistics().available());
        LogisticsService.Change reserved = LogisticsService.reserve(data, theater.id(), operation.id(), intercepted, now);
        // Already-reserved and already-committed results are accepted, so a call that reserved but
        // failed to commit can be retried and resumes at the commit step.
        if (reserved.result() != LogisticsPool.Result.RESERVED
                && reserved.result() != LogisticsPool.Result.ALREADY_RESERVED
                && reserved.result() != LogisticsPool.Result.ALREADY_COMMITTED) {
            return change(Result.INVALID_TARGET, operation, false);
        }
        LogisticsService.Change committed = LogisticsService.commit(data, theater.id(), operation.id());
        if (committed.result() != LogisticsPool.Result.COMMITTED
                && committed.result() != LogisticsPool.Result.ALREADY_COMMITTED) {
            return change(Result.INVALID_TARGET, operation, false);
        }
        // Progress is forced to 1.0, and both rewardClaimed and effectsApplied are set, which is
        // what makes a second call return REWARD_ALREADY_CLAIMED.
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                operation.runtime().subphase(), operation.runtime().phaseDeadline(), 1.0,
                true, operation.runtime().markers());
        WarOperation rewarded = GameplaySupport.operation(operation, operation.phase(),
                operation.outcome(), now, operation.participants(), operation.actors(), runtime, true);
        data.putOperation(rewarded);
        return change(Result.SUCCESS, rewarded, true);
    }

    /**
     * Idempotently settles the strategic reward and hands the authorized recipient
     * the trophy matching the operation type.
     */
    public static Change claimReward(MinecraftServer server, UUID operationId, ServerPlayer actor, long now) {
        // Only the recipient chosen by rewardRecipient(operation, coalition) may claim, and that
        // player must still be a coalition member.
        StrategicData data = StrategicData.get(server);
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null) return change(Result.NOT_FOUND, null, false);
        CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
        UUID recipient = rewardRecipient(operation, coalition).orElse(null);
        if (coalition == null || !coalition.contains(actor.getUUID()) || recipient == null
                || !recipient.equals(actor.getUUID())) return change(Result.NOT_AUTHORIZED, operation, false);
        // The strategic settlement is skipped when already done, so a player whose trophy was
        // never delivered can still collect it.
        Change core = operation.runtime().rewardClaimed()
                ? change(Result.REWARD_ALREADY_CLAIMED, operation, false)
                : claimReward(data, operationId, now);
        // Any other failure from the strategic settlement is passed straight back to the caller.
        if (core.result() != Result.SUCCESS && core.result() != Result.REWARD_ALREADY_CLAIMED) return core;
        // Re-read because the strategic settlement may have stored a newer version.
        operation = data.operation(operationId).orElse(operation);
        if (operation.outcome() != WarOperation.Outcome.COALITION_VICTORY
                || operation.phase() != WarOperation.Phase.COMPLETE) return change(Result.INVALID_PHASE, operation, false);
        // A further readiness flag on the operation must hold before a physical item is handed
        // out.
        if (!operation.physicalCounterwarRewardReady()) return change(Result.INVALID_TARGET, operation, false);
        // A nonzero coalition_reward marker means the trophy was already delivered. A call that
        // only just did the strategic settlement still reports SUCCESS.
        if (operation.runtime().markers().getOrDefault("coalition_reward", 0L) != 0L) {
            return core.result() == Result.SUCCESS ? core
                    : change(Result.REWARD_ALREADY_CLAIMED, operation, false);
        }
        // Each mission type maps to one trophy; sabotage, rescue and any other type give war
        // supplies.
        Item item = switch (operation.type()) {
            case INTERCEPT_COURIER -> ContentKeys.item(ContentKeys.INTERCEPTED_CIPHER);
            case SABOTAGE_DEPOT, RESCUE_REFUGEES -> ContentKeys.item(ContentKeys.WAR_SUPPLIES);
            case PLANT_FALSE_ORDERS -> ContentKeys.item(ContentKeys.FALSE_ORDERS);
            case RECON_FRONT -> ContentKeys.item(ContentKeys.DOOMSAYERS_EYE);
            default -> ContentKeys.item(ContentKeys.WAR_SUPPLIES);
        };
        ItemStack trophy = new ItemStack(item);
        // If the inventory cannot take the stack, it is dropped at the player instead of being
        // lost.
        if (!actor.addItem(trophy)) actor.drop(trophy, false);
        LinkedHashMap<String, Long> markers = new LinkedHashMap<>(operation.runtime().markers());
        // Zero is the absent value in the getOrDefault check above, so a claim at tick 0 is stored
        // as 1 to still count as delivered.
        markers.put("coalition_reward", now == 0L ? 1L : now);
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                operation.runtime().subphase(), operation.runtime().phaseDeadline(),
                operation.runtime().progress(), true, Map.copyOf(markers));
        WarOperation delivered = GameplaySupport.operation(operation, operation.phase(),
                operation.outcome(), now, operation.participants(), operation.actors(), runtime, true);
        data.putOperation(delivered);
        actor.sendSystemMessage(Component.translatable("message.escalation.counterwar.reward_claimed"));
        return change(Result.SUCCESS, delivered, true);
    }

    /**
     * Picks the coalition's first counterwar operation without a debrief. If it is still open,
     * even merely OFFERED, it is stored as FAILED/CANCELLED, and an unclaimed victory is settled
     * before the debrief is built.
     */
    public static Optional<DawnDebrief> dawn(StrategicData data, UUID coalitionId, long day, long now) {
        if (!data.isWritableSchema()) return Optional.empty();
        WarOperation operation = GameplaySupport.coalitionOperations(data, coalitionId).stream()
                .filter(op -> MissionKind.of(op.type()).isPresent())
                .filter(op -> !alreadyDebriefed(data, op.id()))
                .findFirst()
                .orElse(null);
        if (operation == null) return Optional.empty();
        if (!operation.phase().terminal()) {
            operation = fail(operation, now, WarOperation.Outcome.CANCELLED);
            data.putOperation(operation);
        }
        if (operation.outcome() == WarOperation.Outcome.COALITION_VICTORY
                && !operation.runtime().rewardClaimed()) {
            // Keeps the pre-claim operation only if the claim returned none; a failed claim that
            // carries the operation still replaces it.
            operation = claimReward(data, operation.id(), now).operation().orElse(operation);
        }
        // Name-based UUID from coalition and operation ids, so repeated calls for the same
        // operation always produce the same debrief id.
        UUID debriefId = UUID.nameUUIDFromBytes((coalitionId + "|" + operation.id()).getBytes(StandardCharsets.UTF_8));
        // Builds a key such as message.escalation.debrief.intercept_courier.coalition_victory from
        // the lower-cased type and outcome names.
        String detail = "message.escalation.debrief." + operation.type().name().toLowerCase(Locale.ROOT) + "."
                + operation.outcome().name().toLowerCase(Locale.ROOT);
        DawnDebrief debrief = new DawnDebrief(debriefId, coalitionId, Optional.of(operation.id()),
                day, "message.escalation.debrief.counterwar", List.of(detail),
                Map.of("progress_percent", (int) Math.round(operation.runtime().progress() * 100.0)),
                operation.outcome());
        // The debriefed marker is written only when the debrief was appended;
        // reconcileDebriefMarkers adds it later for operations that have a debrief but no marker.
        // The debrief is returned either way.
        if (data.appendDebrief(debrief)) markDebriefed(data, operation, now);
        return Optional.of(debrief);
    }

    /** Marks terminal operations that already have a debrief but lack the debriefed marker. */
    public static int reconcileDebriefMarkers(StrategicData data, long now) {
        // Returns how many operations received the marker; null or read-only data gives 0.
        if (data == null || !data.isWritableSchema()) return 0;
        int changed = 0;
        for (WarOperation operation : data.operationSnapshot().values()) {
            if (operation.phase().terminal()
                    && MissionKind.of(operation.type()).isPresent()
                    && operation.runtime().markers().getOrDefault("debriefed", 0L) == 0L
                    && alreadyDebriefed(data, operation.id())) {
                markDebriefed(data, operation, now);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Copies the markers with debriefed set, again storing 1 for tick 0. updatedAt is kept
     * unchanged, so marking does not count as activity on the operation.
     */
    private static void markDebriefed(StrategicData data, WarOperation operation, long now) {
        LinkedHashMap<String, Long> markers = new LinkedHashMap<>(operation.runtime().markers());
        markers.put("debriefed", now == 0L ? 1L : now);
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                operation.runtime().subphase(), operation.runtime().phaseDeadline(),
                operation.runtime().progress(), operation.runtime().rewardClaimed(), Map.copyOf(markers));
        data.putOperation(GameplaySupport.operation(operation, operation.phase(), operation.outcome(),
                operation.updatedAt(), operation.participants(), operation.actors(),
                runtime, operation.effectsApplied()));
    }

    /**
     * Iterates a copy of the tags because removing from the live set while looping over it would
     * fail. Any previous operation tag is dropped, so the entity ends with exactly one.
     */
    public static void tagActor(Entity entity, UUID operationId) {
        for (String tag : Set.copyOf(entity.entityTags())) if (tag.startsWith(ACTOR_TAG_PREFIX)) entity.removeTag(tag);
        entity.addTag(ACTOR_TAG_PREFIX + operationId);
    }

    /**
     * Keeps the origin's dimension and Y level and offsets X and Z by a seed-derived vector, so
     * the same operation always flees to the same spot. A null origin gives block position 0 in
     * the overworld.
     */
    public static DimensionPos courierEscapePosition(DimensionPos origin, long seed) {
        if (origin == null) return new DimensionPos("minecraft:overworld", 0L);
        StrategicRules.CourierOffset offset = StrategicRules.courierEscapeOffset(seed, COURIER_ESCAPE_DISTANCE);
        return new DimensionPos(origin.dimension(),
                origin.blockPos().offset(offset.x(), 0, offset.z()).asLong());
    }

    /**
     * Reconciles every courier operation, terminal ones included so their actors and convoy get
     * cleaned up. Sorting by id string keeps the processing order stable across ticks; the time is
     * taken from the overworld clock.
     */
    public static void tickCouriers(MinecraftServer server) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return;
        long now = server.overworld().getGameTime();
        for (WarOperation operation : data.operationSnapshot().values().stream()
                .filter(value -> value.type() == WarOperation.Type.INTERCEPT_COURIER)
                .sorted(Comparator.comparing(value -> value.id().toString()))
                .toList()) {
            reconcileCourier(server, data, operation, now);
        }
    }

    /** Reconciles the courier operations of a single coalition. */
    public static void reconcileCoalitionCouriers(MinecraftServer server, UUID coalitionId) {
        // Same pass as tickCouriers, limited to one coalition's courier operations.
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return;
        long now = server.overworld().getGameTime();
        for (WarOperation operation : data.operationSnapshot().values().stream()
                .filter(value -> value.coalitionId().equals(coalitionId) && value.type() == WarOperation.Type.INTERCEPT_COURIER)
                .sorted(Comparator.comparing(value -> value.id().toString()))
                .toList()) {
            reconcileCourier(server, data, operation, now);
        }
    }

    /** Restores a loaded courier's state and escape goal, or retires an orphaned one. */
    public static boolean restoreCourier(Mob courier) {
        // Any mismatch discards the mob: no tag, an operation that is missing, not a courier
        // mission or not ACTIVE, no target position, or a target in another dimension. Returns
        // true only when an escape goal was installed.
        UUID operationId = operationOf(courier).orElse(null);
        if (operationId == null || !(courier.level() instanceof ServerLevel level)) return false;
        StrategicData data = StrategicData.get(level.getServer());
        if (!data.isWritableSchema()) return false;
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null || operation.type() != WarOperation.Type.INTERCEPT_COURIER
                || operation.phase() != WarOperation.Phase.ACTIVE || operation.target().position().isEmpty()
                || !operation.target().position().orElseThrow().dimension().equals(GameplaySupport.dimension(level))) {
            clearActorTag(courier);
            courier.discard();
            return false;
        }
        // The courier is made persistent so it does not despawn, calmed, marked as explicitly
        // classified, and removed from squads and encounter tracking so other systems leave it
        // alone.
        courier.setPersistenceRequired();
        courier.setTarget(null);
        courier.setAggressive(false);
        MobUpgrader.markExplicitClassification(courier);
        SquadManager.detach(courier);
        EncounterTracker.cancel(courier);
        // An unrecorded courier is adopted only when the operation lists no actor yet, keeping at
        // most one courier per operation.
        if (!operation.actors().contains(courier.getUUID())) {
            if (!operation.actors().isEmpty()) {
                // Another courier is already recorded; retire this one instead of adding a second.
                clearActorTag(courier);
                courier.discard();
                return false;
            }
            ArrayList<UUID> actors = new ArrayList<>(operation.actors());
            actors.add(courier.getUUID());
            operation = GameplaySupport.withActors(operation, actors, level.getServer().overworld().getGameTime());
            data.putOperation(operation);
        }
        // Only pathfinding mobs can carry the escape goal; the goal flees toward
        // courierEscapePosition of the target. Any other mob type is retired.
        if (courier instanceof PathfinderMob pathfinder) {
            CourierEscapeGoal.install(pathfinder, operationId,
                    courierEscapePosition(operation.target().position().orElseThrow(), operation.seed()));
            return true;
        }
        clearActorTag(courier);
        courier.discard();
        return false;
    }

    /**
     * Returns false when the mob is not tied to a courier operation and true once the death has
     * been handled. A kill on an operation that is no longer ACTIVE only clears the tag.
     */
    public static boolean courierDefeated(MinecraftServer server, Mob courier, ServerPlayer responsible, long now) {
        UUID operationId = operationOf(courier).orElse(null);
        if (operationId == null) return false;
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return false;
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null || operation.type() != WarOperation.Type.INTERCEPT_COURIER) {
            clearActorTag(courier);
            return false;
        }
        if (operation.phase() != WarOperation.Phase.ACTIVE) {
            clearActorTag(courier);
            return true;
        }
        CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
        // Credit requires a killer who belongs to the owning coalition; otherwise the mission is
        // stored as FAILED with a DRAW outcome.
        boolean credited = responsible != null && coalition != null && coalition.contains(responsible.getUUID());
        // Progress of 1.0 is reported; its result is ignored and the stored operation is re-read
        // below, so an expiry inside progress is reflected.
        if (credited) progress(data, operation.id(), responsible.getUUID(), 1.0, 0, now);
        else data.putOperation(fail(operation, now, WarOperation.Outcome.DRAW));
        WarOperation current = data.operation(operationId).orElse(operation);
        data.putOperation(GameplaySupport.withActors(current, List.of(), now));
        // The credited flag decides the convoy's influence swing, independently of whether
        // progress completed the mission.
        retireConvoy(server, current, credited);
        clearActorTag(courier);
        if (coalition != null) GameplaySupport.broadcast(server, coalition,
                credited ? "message.escalation.counterwar.courier_intercepted"
                        : "message.escalation.counterwar.courier_lost");
        return true;
    }

    /**
     * Called when the courier gets away: an ACTIVE courier mission becomes FAILED with a
     * HORDE_VICTORY outcome, its actor list is emptied, its convoy is retired, and the coalition
     * is told. A stray courier is simply removed.
     */
    public static void courierEscaped(MinecraftServer server, Mob courier) {
        UUID operationId = operationOf(courier).orElse(null);
        if (operationId == null) return;
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return;
        WarOperation operation = data.operation(operationId).orElse(null);
        if (operation == null || operation.type() != WarOperation.Type.INTERCEPT_COURIER
                || operation.phase() != WarOperation.Phase.ACTIVE) {
            clearActorTag(courier);
            courier.discard();
            return;
        }
        long now = server.overworld().getGameTime();
        WarOperation failed = fail(operation, now, WarOperation.Outcome.HORDE_VICTORY);
        failed = GameplaySupport.withActors(failed, List.of(), now);
        data.putOperation(failed);
        retireConvoy(server, failed, false);
        clearActorTag(courier);
        courier.discard();
        data.coalition(operation.coalitionId()).ifPresent(coalition -> GameplaySupport.broadcast(server, coalition,
                "message.escalation.counterwar.courier_escaped"));
    }

    /**
     * Returns 0 for a null kind; otherwise StrategicRules scales raw progress against the kind's
     * requirement.
     */
    public static double normalizedProgress(MissionKind kind, double rawProgress) {
        return kind == null ? 0 : StrategicRules.normalizedProgress(kind.requiredProgress(), rawProgress);
    }

    /** The highest-ranked participant, if there is one. */
    public static Optional<UUID> rewardRecipient(WarOperation operation) {
        // Unlike the overload below, this one ignores coalition membership and has no fallback.
        if (operation == null || operation.participants().isEmpty()) return Optional.empty();
        return rankedRecipients(operation).map(Map.Entry::getKey).findFirst();
    }

    /** The highest-ranked participant still in the coalition; the coalition owner is the fallback. */
    public static Optional<UUID> rewardRecipient(WarOperation operation, CoalitionState coalition) {
        // Takes the best-ranked participant who is still a member; if none is left, or there were
        // no participants, the coalition owner receives the reward.
        if (operation == null || coalition == null) return Optional.empty();
        Optional<UUID> contributor = rankedRecipients(operation)
                .map(Map.Entry::getKey)
                .filter(coalition::contains)
                .findFirst();
        return contributor.isPresent() ? contributor : Optional.of(coalition.ownerId());
    }

    /**
     * Ranks by objective, then active ticks, then damage, each descending, with the UUID string
     * ascending as the final tie-break. Two players tied at objective 2 are ordered by active
     * ticks, so 300 beats 100.
     */
    private static Stream<Map.Entry<UUID, WarOperation.Participation>> rankedRecipients(WarOperation operation) {
        if (operation == null) return Stream.empty();
        return operation.participants().entrySet().stream()
                .sorted(Comparator.comparingDouble((Map.Entry<UUID, WarOperation.Participation> entry) ->
                        entry.getValue().objective()).reversed()
                        .thenComparing(Comparator.comparingLong((Map.Entry<UUID, WarOperation.Participation> entry) ->
                                entry.getValue().activeTicks()).reversed())
                        .thenComparing(Comparator.comparingDouble((Map.Entry<UUID, WarOperation.Participation> entry) ->
                                entry.getValue().damage()).reversed())
                        .thenComparing(entry -> entry.getKey().toString()));
    }

    /**
     * Stops at the first tag with the prefix; a malformed suffix yields empty rather than checking
     * any further tags.
     */
    public static Optional<UUID> operationOf(Entity entity) {
        for (String tag : entity.entityTags()) {
            if (!tag.startsWith(ACTOR_TAG_PREFIX)) continue;
            try {
                return Optional.of(UUID.fromString(tag.substring(ACTOR_TAG_PREFIX.length())));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * A terminal operation gets its loaded actors discarded, its actor list emptied and its convoy
     * retired. retireConvoy returns early once the convoy site is inactive, so repeated ticks
     * apply the influence only once.
     */
    private static void reconcileCourier(MinecraftServer server, StrategicData data,
                                         WarOperation operation, long now) {
        if (operation.phase().terminal()) {
            discardLoadedActors(server, operation);
            if (!operation.actors().isEmpty()) {
                operation = GameplaySupport.withActors(operation, List.of(), now);
                data.putOperation(operation);
            }
            retireConvoy(server, operation, operation.outcome() == WarOperation.Outcome.COALITION_VICTORY);
            return;
        }
        // Only active missions with a position have anything to reconcile; OFFERED ones are left
        // alone.
        if (operation.phase() != WarOperation.Phase.ACTIVE || operation.target().position().isEmpty()) return;
        if (now > operation.runtime().phaseDeadline()) {
            WarOperation failed = fail(operation, now, WarOperation.Outcome.HORDE_VICTORY);
            failed = GameplaySupport.withActors(failed, List.of(), now);
            data.putOperation(failed);
            // Uses the pre-failure operation because the stored copy's actor list has just been
            // emptied and would find nothing to discard.
            discardLoadedActors(server, operation);
            retireConvoy(server, failed, false);
            data.coalition(operation.coalitionId()).ifPresent(coalition -> GameplaySupport.broadcast(server, coalition,
                    "message.escalation.counterwar.courier_escaped"));
            return;
        }
        // Nothing happens while the target dimension has no loaded level.
        ServerLevel level = GameplaySupport.level(server, operation.target().position().orElseThrow().dimension());
        if (level == null) return;
        boolean hasManifestActor = !operation.actors().isEmpty();
        // The first recorded courier found alive in the level is restored and ends the pass.
        for (UUID actorId : operation.actors()) {
            if (level.getEntity(actorId) instanceof Mob courier && courier.isAlive()) {
                restoreCourier(courier);
                return;
            }
        }
        // When a courier is recorded but not currently present, nothing is spawned, so a courier
        // sitting in an unloaded area is never duplicated.
        if (hasManifestActor) return;
        CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
        DimensionPos origin = operation.target().position().orElseThrow();
        // A new courier appears only where the origin block is loaded and a living member stands
        // within the activation radius in the same level.
        if (coalition == null || !level.isLoaded(origin.blockPos())
                || !memberNear(server, coalition, level, origin)) return;
        spawnCourier(level, data, operation, origin, now);
    }

    private static boolean memberNear(MinecraftServer server, CoalitionState coalition,
                                      ServerLevel level, DimensionPos origin) {
        // Squared radius compared against squared block distance; any one member is enough.
        double radiusSqr = COURIER_ACTIVATION_RADIUS * COURIER_ACTIVATION_RADIUS;
        for (UUID member : coalition.members().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null && player.isAlive() && player.level() == level
                    && player.blockPosition().distSqr(origin.blockPos()) <= radiusSqr) return true;
        }
        return false;
    }

    /**
     * Spawns a husk at the centre of the origin block with 30 max health, full health, and Speed
     * amplifier 1 for 12000 ticks, no loot pickup, and a visible courier name.
     */
    private static void spawnCourier(ServerLevel level, StrategicData data, WarOperation operation,
                                     DimensionPos origin, long now) {
        var entity = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
        if (!(entity instanceof Mob courier)) return;
        courier.setPos(origin.blockPos().getX() + 0.5, origin.blockPos().getY(),
                origin.blockPos().getZ() + 0.5);
        courier.setPersistenceRequired();
        courier.setCanPickUpLoot(false);
        courier.setTarget(null);
        courier.setAggressive(false);
        courier.setCustomName(Component.translatable("entity.escalation.horde_courier"));
        courier.setCustomNameVisible(true);
        AttributeInstance health = courier.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(30.0);
        courier.setHealth(courier.getMaxHealth());
        courier.addEffect(new MobEffectInstance(MobEffects.SPEED, 12_000, 1));
        MobUpgrader.markExplicitClassification(courier);
        // Tagging happens before the entity is added so restoreCourier can find its operation; if
        // adding fails, the tag is cleared and the mob discarded.
        tagActor(courier, operation.id());
        if (!level.addFreshEntity(courier)) {
            clearActorTag(courier);
            courier.discard();
            return;
        }
        // restoreCourier records the courier and installs its escape goal; if the stored operation
        // still lacks this courier afterwards, the actor list is set to it alone.
        restoreCourier(courier);
        WarOperation latest = data.operation(operation.id()).orElse(operation);
        if (!latest.actors().contains(courier.getUUID())) {
            data.putOperation(GameplaySupport.withActors(latest, List.of(courier.getUUID()), now));
        }
        level.sendParticles(ParticleTypes.SMOKE, courier.getX(), courier.getY() + 1.0, courier.getZ(),
                14, 0.35, 0.5, 0.35, 0.02);
        level.playSound(null, courier.blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.4F, 1.35F);
    }

    /**
     * Searches every level for each recorded actor and stops at the first match, detaching and
     * cancelling it the same way restoreCourier does before discarding it.
     */
    private static void discardLoadedActors(MinecraftServer server, WarOperation operation) {
        for (UUID actorId : operation.actors()) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(actorId) instanceof Mob actor) {
                    clearActorTag(actor);
                    SquadManager.detach(actor);
                    EncounterTracker.cancel(actor);
                    actor.discard();
                    break;
                }
            }
        }
    }

    /**
     * Acts only on an active convoy site named by the target, setting its integrity to 0 and
     * marking it inactive. Every coalition's front cell at that position drops the site, then the
     * owning coalition's cell receives an influence change of -12.0 and 20.0 on victory, or 12.0
     * and 0.0 otherwise.
     */
    private static void retireConvoy(MinecraftServer server, WarOperation operation, boolean coalitionVictory) {
        StrategicData data = StrategicData.get(server);
        StrategicSite site = operation.target().siteId().flatMap(data::site).orElse(null);
        if (site == null || site.type() != StrategicSite.SiteType.CONVOY || !site.active()) return;
        data.putSite(new StrategicSite(site.id(), site.type(), site.allegiance(), site.coalitionId(),
                site.position(), 0, site.maxIntegrity(), site.productionPerDay(), site.discovered(), false,
                site.lastProductionAt()));
        WarfrontData warfront = WarfrontData.get(server);
        for (CoalitionState coalition : data.coalitionSnapshot().values()) {
            WarfrontService.detachSite(warfront, FrontCellKey.of(coalition.id(), site.position()
                    .dimension(), site.position().blockPos()), site.id(), server.overworld().getGameTime());
        }
        WarfrontService.applyInfluence(warfront, FrontCellKey.of(operation.coalitionId(), site.position()
                .dimension(), site.position().blockPos()), coalitionVictory ? -12.0 : 12.0,
                coalitionVictory ? 20.0 : 0.0, server.overworld().getGameTime());
    }

    /**
     * Iterates a copy because tags are removed during the loop.
     */
    private static void clearActorTag(Entity entity) {
        for (String tag : Set.copyOf(entity.entityTags())) if (tag.startsWith(ACTOR_TAG_PREFIX)) entity.removeTag(tag);
    }

    /**
     * Looks for a debrief carrying this operation id in the owning coalition's debrief list.
     */
    private static boolean alreadyDebriefed(StrategicData data, UUID operationId) {
        return data.debriefs(data.operation(operationId).map(WarOperation::coalitionId)
                .orElse(new UUID(0, 0))).stream().anyMatch(debrief ->
                debrief.operationId().filter(operationId::equals).isPresent());
    }

    /**
     * Only the phase and outcome change; participants, actors, runtime markers and the effects
     * flag are kept, so callers that need an empty actor list must clear it themselves.
     */
    private static WarOperation fail(WarOperation operation, long now, WarOperation.Outcome outcome) {
        return GameplaySupport.operation(operation, WarOperation.Phase.FAILED, outcome, now,
                operation.participants(), operation.actors(), operation.runtime(), operation.effectsApplied());
    }

    /**
     * Picks the active, discovered, known site of the given type in the dimension with the lowest
     * id string, so the same data always gives the same target. The target carries the site id and
     * its position.
     */
    private static WarOperation.Target siteTarget(StrategicData data, WarfrontData warfront, UUID coalitionId,
                                                  String dimension, StrategicSite.SiteType type) {
        return data.siteSnapshot().values().stream()
                .filter(site -> site.active() && site.discovered() && site.type() == type
                        && site.position().dimension().equals(dimension))
                .filter(site -> knownTo(warfront, coalitionId, site))
                .sorted(Comparator.comparing(site -> site.id().toString()))
                .findFirst()
                .map(site -> new WarOperation.Target(Optional.empty(), Optional.of(site.id()),
                        Optional.empty(), Optional.of(site.position())))
                .orElse(WarOperation.Target.NONE);
    }

    /**
     * Tries each type in the order given and returns the first match, NONE if none of them yields
     * a site.
     */
    private static WarOperation.Target firstSiteTarget(StrategicData data, WarfrontData warfront, UUID coalitionId,
                                                       String dimension, StrategicSite.SiteType... types) {
        for (StrategicSite.SiteType type : types) {
            WarOperation.Target target = siteTarget(data, warfront, coalitionId, dimension, type);
            if (!target.equals(WarOperation.Target.NONE)) return target;
        }
        return WarOperation.Target.NONE;
    }

    /**
     * Without warfront data every site counts as known; otherwise the coalition's front cell at
     * the site must be discovered and must list the site.
     */
    private static boolean knownTo(WarfrontData warfront, UUID coalitionId, StrategicSite site) {
        if (warfront == null) return true;
        FrontCellKey key = FrontCellKey.of(coalitionId, site.position().dimension(), site.position().blockPos());
        return warfront.cell(key)
                .filter(cell -> cell.discovered() && cell.siteIds().contains(site.id()))
                .isPresent();
    }

    /**
     * Chooses the occupied settlement in the dimension with the lowest id string; unlike site
     * targets, coalition knowledge is not consulted.
     */
    private static WarOperation.Target settlementTarget(StrategicData data, String dimension) {
        return data.settlementSnapshot().values().stream()
                .filter(settlement -> settlement.status() == SettlementState.Status.OCCUPIED
                        && settlement.anchor().dimension().equals(dimension))
                .sorted(Comparator.comparing(settlement -> settlement.id().toString()))
                .findFirst()
                .map(settlement -> new WarOperation.Target(Optional.empty(), Optional.empty(),
                        Optional.of(settlement.id()), Optional.of(settlement.anchor())))
                .orElse(WarOperation.Target.NONE);
    }

    /**
     * Wraps a possibly null operation into the Optional that Change expects.
     */
    private static Change change(Result result, WarOperation operation, boolean changed) {
        return new Change(result, Optional.ofNullable(operation), changed);
    }
}
