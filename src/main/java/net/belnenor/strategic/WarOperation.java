/*
 * Holds one coalition operation as an immutable record whose constructor fills nulls with
 * defaults, passes numbers and collections through StrategicCodecs, and keeps outcome at PENDING
 * until the phase is terminal. Nested enums and records describe its kind, lifecycle, target,
 * per-participant tallies and runtime markers, and each has a codec that the top-level codec
 * combines. Decoded values go through the same constructors, so loaded data gets the same
 * normalization as newly built data. safeToEvict and physicalCounterwarRewardReady read the phase,
 * outcome, runtime markers and effectsApplied to decide whether the type-specific result steps
 * have finished.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** Persisted lifecycle and durable snapshot of a joint coalition operation. */
public record WarOperation(UUID id, UUID coalitionId, Type type, Phase phase, Outcome outcome, Optional<UUID> theaterId,
        Target target, long createdAt, long updatedAt, long seed, Map<UUID, Participation> participants,
        List<UUID> actors, WarResources reservedCost, RuntimeState runtime, boolean effectsApplied) {
    /**
     * Passed as the cap to StrategicCodecs.boundedMap for participants in the constructor;
     * MAX_ACTORS is passed to boundedList for actors in the same way.
     */
    public static final int MAX_PARTICIPANTS = 64;
    public static final int MAX_ACTORS = 256;

    /**
     * Null type, phase, outcome, target, reserved cost and runtime become OTHER, OFFERED, PENDING,
     * Target.NONE, WarResources.ZERO and RuntimeState.EMPTY, the same defaults the codec uses for
     * absent fields.
     */
    public WarOperation {
        if (id == null) id = new UUID(0L, 0L);
        // A missing coalition id falls back to the operation's own id, which the line above has
        // already defaulted, so these two steps must stay in this order.
        if (coalitionId == null) coalitionId = id;
        if (type == null) type = Type.OTHER;
        if (phase == null) phase = Phase.OFFERED;
        if (outcome == null) outcome = Outcome.PENDING;
        theaterId = theaterId == null ? Optional.empty() : theaterId;
        if (target == null) target = Target.NONE;
        createdAt = StrategicCodecs.nonNegative(createdAt);
        // createdAt is normalized first and updatedAt is then raised to at least that value:
        // createdAt 500 with updatedAt 200 stores updatedAt 500.
        updatedAt = Math.max(createdAt, updatedAt);
        participants = StrategicCodecs.boundedMap(participants, MAX_PARTICIPANTS);
        actors = StrategicCodecs.boundedList(actors, MAX_ACTORS);
        if (reservedCost == null) reservedCost = WarResources.ZERO;
        if (runtime == null) runtime = RuntimeState.EMPTY;
        // Runs after phase has its default, so an outcome is kept only in COMPLETE, FAILED or
        // WITHDRAWN; phase ACTIVE with outcome DRAW stores PENDING.
        if (!phase.terminal()) outcome = Outcome.PENDING;
    }

    /**
     * The codec sits in a nested holder class, so the JVM builds it on the first call to codec()
     * rather than when WarOperation is loaded.
     */
    public static Codec<WarOperation> codec() { return CodecHolder.CODEC; }

    /**
     * Each constant's string is what id() returns, and the codec is built from these values
     * through StrategicCodecs.stableEnum.
     */
    public enum Type implements StrategicCodecs.StableId {
        INTERCEPT_COURIER("intercept_courier"), SABOTAGE_DEPOT("sabotage_depot"), RECON_FRONT("recon_front"),
        PLANT_FALSE_ORDERS("plant_false_orders"), RESCUE_REFUGEES("rescue_refugees"),
        OBJECTIVE_SIEGE("objective_siege"), FINAL_RECKONING("final_reckoning"), OTHER("other");

        private final String id;
        Type(String id) { this.id = id; }
        @Override public String id() { return id; }
        static Codec<Type> codec() { return CodecHolder.CODEC; }
        private static final class CodecHolder {
            private static final Codec<Type> CODEC = StrategicCodecs.stableEnum(Type.OTHER, Type.values());
        }
    }

    public enum Phase implements StrategicCodecs.StableId {
        OFFERED("offered"), PREPARING("preparing"), ACTIVE("active"), PAUSED("paused"),
        RESOLVING("resolving"), COMPLETE("complete"), FAILED("failed"), WITHDRAWN("withdrawn");

        private final String id;
        Phase(String id) { this.id = id; }
        @Override public String id() { return id; }
        /**
         * Exactly these three phases count as finished; the constructor's outcome rule and the
         * first check in safeToEvict both depend on this test.
         */
        public boolean terminal() { return this == COMPLETE || this == FAILED || this == WITHDRAWN; }
        static Codec<Phase> codec() { return CodecHolder.CODEC; }
        private static final class CodecHolder {
            private static final Codec<Phase> CODEC = StrategicCodecs.stableEnum(Phase.OFFERED, Phase.values());
        }
    }

    public enum Outcome implements StrategicCodecs.StableId {
        PENDING("pending"), COALITION_VICTORY("coalition_victory"), HORDE_VICTORY("horde_victory"),
        DRAW("draw"), CANCELLED("cancelled");

        private final String id;
        Outcome(String id) { this.id = id; }
        @Override public String id() { return id; }
        static Codec<Outcome> codec() { return CodecHolder.CODEC; }
        private static final class CodecHolder {
            private static final Codec<Outcome> CODEC = StrategicCodecs.stableEnum(Outcome.PENDING, Outcome.values());
        }
    }

    /**
     * Each reference is optional on its own, so a target may name any mix of stronghold, site,
     * settlement and position, or none of them as NONE does.
     */
    public record Target(Optional<UUID> strongholdId, Optional<UUID> siteId, Optional<UUID> settlementId,
            Optional<DimensionPos> position) {
        public static final Target NONE = new Target(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty());
        public Target {
            strongholdId = strongholdId == null ? Optional.empty() : strongholdId;
            siteId = siteId == null ? Optional.empty() : siteId;
            settlementId = settlementId == null ? Optional.empty() : settlementId;
            position = position == null ? Optional.empty() : position;
        }
        static Codec<Target> codec() { return CodecHolder.CODEC; }
        private static final class CodecHolder {
            /**
             * Every field is optional, so an empty reference is left out when encoding and reads
             * back as Optional.empty().
             */
            private static final Codec<Target> CODEC = RecordCodecBuilder.create(i -> i.group(
                    UUIDUtil.STRING_CODEC.optionalFieldOf("stronghold").forGetter(Target::strongholdId),
                    UUIDUtil.STRING_CODEC.optionalFieldOf("site").forGetter(Target::siteId),
                    UUIDUtil.STRING_CODEC.optionalFieldOf("settlement").forGetter(Target::settlementId),
                    DimensionPos.codec().optionalFieldOf("position").forGetter(Target::position)).apply(i, Target::new));
        }
    }

    public record Participation(double damage, double objective, long activeTicks, boolean presentAtResolution) {
        public Participation {
            // Damage and objective are passed to StrategicCodecs.clamp with bounds 0 and
            // 1,000,000, and activeTicks goes through nonNegative.
            damage = StrategicCodecs.clamp(damage, 0.0, 1_000_000.0);
            objective = StrategicCodecs.clamp(objective, 0.0, 1_000_000.0);
            activeTicks = StrategicCodecs.nonNegative(activeTicks);
        }
        static Codec<Participation> codec() { return CodecHolder.CODEC; }
        private static final class CodecHolder {
            /**
             * Each field has a default, so an empty object decodes as zero damage, zero objective,
             * zero ticks and not present at resolution.
             */
            private static final Codec<Participation> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.optionalFieldOf("damage", 0.0).forGetter(Participation::damage),
                    Codec.DOUBLE.optionalFieldOf("objective", 0.0).forGetter(Participation::objective),
                    Codec.LONG.optionalFieldOf("active_ticks", 0L).forGetter(Participation::activeTicks),
                    Codec.BOOL.optionalFieldOf("present_at_resolution", false).forGetter(Participation::presentAtResolution))
                    .apply(i, Participation::new));
        }
    }

    public record RuntimeState(String subphase, long phaseDeadline, double progress, boolean rewardClaimed,
            Map<String, Long> markers) {
        public static final RuntimeState EMPTY = new RuntimeState("none", 0L, 0.0, false, Map.of());
        public RuntimeState {
            // subphase is passed to StrategicCodecs.text with 64 and "none", the same "none" the
            // codec uses when the field is absent; progress is clamped to the range 0 to 1.
            subphase = StrategicCodecs.text(subphase, 64, "none");
            phaseDeadline = StrategicCodecs.nonNegative(phaseDeadline);
            progress = StrategicCodecs.clamp(progress, 0.0, 1.0);
            // Keys are rewritten through StrategicCodecs.text into a new map; if two keys come out
            // as the same text, the later one in iteration order overwrites the earlier, so the
            // map can shrink.
            var clean = new LinkedHashMap<String, Long>();
            StrategicCodecs.boundedMap(markers, 32)
                    .forEach((key, value) -> clean.put(StrategicCodecs.text(key, 64, "marker"), value));
            // Map.copyOf makes the stored map unmodifiable, and it does not keep the
            // LinkedHashMap's insertion order.
            markers = Map.copyOf(clean);
        }
        static Codec<RuntimeState> codec() { return CodecHolder.CODEC; }
        private static final class CodecHolder {
            private static final Codec<RuntimeState> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.STRING.optionalFieldOf("subphase", "none").forGetter(RuntimeState::subphase),
                    Codec.LONG.optionalFieldOf("phase_deadline", 0L).forGetter(RuntimeState::phaseDeadline),
                    Codec.DOUBLE.optionalFieldOf("progress", 0.0).forGetter(RuntimeState::progress),
                    Codec.BOOL.optionalFieldOf("reward_claimed", false).forGetter(RuntimeState::rewardClaimed),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("markers", Map.of())
                            .forGetter(RuntimeState::markers)).apply(i, RuntimeState::new));
        }
    }

    /** A stable record is safe to evict only after its type-specific result path is complete. */
    boolean safeToEvict(boolean hasDebriefRecord) {
        // Non-terminal operations are never evictable. After that, FINAL_RECKONING needs the
        // reward claimed and a nonzero ending_applied marker, the five counterwar types need a
        // debrief, and every other type relies on effectsApplied. A missing marker reads as 0,
        // which counts as not done.
        if (!phase.terminal()) return false;
        if (type == Type.FINAL_RECKONING)
            return runtime.rewardClaimed() && runtime.markers().getOrDefault("ending_applied", 0L) != 0L;
        if (counterwarType(type)) {
            // A debrief comes from either the caller's hasDebriefRecord or a nonzero debriefed
            // marker. A FAILED SABOTAGE_DEPOT with debriefed=1 is evictable, but the same
            // operation with COALITION_VICTORY also needs a nonzero coalition_reward marker.
            boolean debriefed = hasDebriefRecord || runtime.markers().getOrDefault("debriefed", 0L) != 0L;
            if (!debriefed) return false;
            return outcome != Outcome.COALITION_VICTORY
                    || runtime.markers().getOrDefault("coalition_reward", 0L) != 0L;
        }
        // OBJECTIVE_SIEGE and OTHER reach this line and are evictable only once effectsApplied is
        // set.
        return effectsApplied;
    }

    public boolean physicalCounterwarRewardReady() {
        // True only for a counterwar type that is COMPLETE with a coalition victory and whose
        // runtime reward is already claimed; any other phase, outcome or type gives false.
        return counterwarType(type) && phase == Phase.COMPLETE && outcome == Outcome.COALITION_VICTORY && runtime.rewardClaimed();
    }

    /**
     * FINAL_RECKONING, OBJECTIVE_SIEGE and OTHER are not in this set, so safeToEvict sends them
     * down other branches.
     */
    private static boolean counterwarType(Type type) {
        return type == Type.INTERCEPT_COURIER || type == Type.SABOTAGE_DEPOT || type == Type.PLANT_FALSE_ORDERS
                || type == Type.RESCUE_REFUGEES || type == Type.RECON_FRONT;
    }

    private static final class CodecHolder {
        /**
         * Only id and coalition are required, so a record missing either one fails to decode.
         * Every other field falls back to the constructor's own default, and decoded values still
         * pass through the constructor.
         */
        private static final Codec<WarOperation> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(WarOperation::id),
                UUIDUtil.STRING_CODEC.fieldOf("coalition").forGetter(WarOperation::coalitionId),
                Type.codec().optionalFieldOf("type", Type.OTHER).forGetter(WarOperation::type),
                Phase.codec().optionalFieldOf("phase", Phase.OFFERED).forGetter(WarOperation::phase),
                Outcome.codec().optionalFieldOf("outcome", Outcome.PENDING).forGetter(WarOperation::outcome),
                UUIDUtil.STRING_CODEC.optionalFieldOf("theater").forGetter(WarOperation::theaterId),
                Target.codec().optionalFieldOf("target", Target.NONE).forGetter(WarOperation::target),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(WarOperation::createdAt),
                Codec.LONG.optionalFieldOf("updated_at", 0L).forGetter(WarOperation::updatedAt),
                Codec.LONG.optionalFieldOf("seed", 0L).forGetter(WarOperation::seed),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, Participation.codec()).optionalFieldOf("participants", Map.of())
                        .forGetter(WarOperation::participants),
                UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("actors", List.of()).forGetter(WarOperation::actors),
                WarResources.codec().optionalFieldOf("reserved_cost", WarResources.ZERO).forGetter(WarOperation::reservedCost),
                RuntimeState.codec().optionalFieldOf("runtime", RuntimeState.EMPTY).forGetter(WarOperation::runtime),
                Codec.BOOL.optionalFieldOf("effects_applied", false).forGetter(WarOperation::effectsApplied))
                .apply(i, WarOperation::new));
    }
}
