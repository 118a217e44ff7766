/*
 * Holds one stronghold's saved state as a tree of immutable records: the outer record owns a list
 * of objectives and a damage ledger, and each nested record normalizes its own fields in its
 * compact constructor. Every codec builds its record through the canonical constructor, so decoded
 * data gets the same null replacement and bounding as values made in code. Objectives change only
 * through new copies returned by damage and repair. integrityFraction and defeated then read the
 * required objectives of a state. Each codec lives in a nested holder class, so it is built on the
 * first codec() call.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A coalition's fortified footing. Objectives model the targets that can be
 * damaged and disabled; the damage ledger records changed blocks for rollback.
 * {@link BlockSnapshot} is pure data (block id + property map), with no
 * {@code BlockState} dependency, so it serializes without a server.
 */
public record StrongholdState(
        UUID id,
        UUID coalitionId,
        String name,
        DimensionPos anchor,
        int radius,
        List<Objective> objectives,
        AlertLevel alertLevel,
        List<DamageRecord> damageLedger,
        boolean active,
        long declaredAt,
        int revision) {

    /** Footprint bounds for the stronghold radius. */
    public static final int MIN_RADIUS = 16;
    public static final int MAX_RADIUS = 96;

    /**
     * Passed to boundedList as the cap for the objectives list, which also caps how many required
     * objectives integrityFraction can sum.
     */
    public static final int MAX_OBJECTIVES = 24;

    /** Upper bound on the damage ledger size. */
    public static final int MAX_DAMAGE_RECORDS = 256;

    /**
     * Normalizes every field so later code can skip null checks: null references get fixed
     * defaults, and text, radius, lists and counters go through StrategicCodecs helpers with this
     * record's bounds. active is stored as given.
     */
    public StrongholdState {
        if (id == null) {
            id = new UUID(0L, 0L);
        }
        if (coalitionId == null) {
            // A missing coalition falls back to the stronghold's own id, which is already non-null
            // here; if these two checks swapped order, coalitionId could stay null.
            coalitionId = id;
        }
        name = StrategicCodecs.text(name, 64, "Stronghold");
        if (anchor == null) {
            anchor = new DimensionPos("minecraft:overworld", 0L);
        }
        radius = StrategicCodecs.clamp(radius, MIN_RADIUS, MAX_RADIUS);
        objectives = StrategicCodecs.boundedList(objectives, MAX_OBJECTIVES);
        if (alertLevel == null) {
            alertLevel = AlertLevel.CALM;
        }
        damageLedger = StrategicCodecs.boundedList(damageLedger, MAX_DAMAGE_RECORDS);
        declaredAt = StrategicCodecs.nonNegative(declaredAt);
        revision = StrategicCodecs.clamp(revision, 0, Integer.MAX_VALUE);
    }

    /** Stable roles; values are save/datapack data, not Java enum names. */
    public enum ObjectiveType implements StrategicCodecs.StableId {
        WAR_TABLE("war_table"),
        WAR_STANDARD("war_standard"),
        GATE("gate"),
        WARD("ward"),
        CACHE("cache"),
        WARNING_BELL("warning_bell"),
        REPAIR_SCAFFOLD("repair_scaffold"),
        OTHER("other");

        private final String id;

        ObjectiveType(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return this.id;
        }

        static Codec<ObjectiveType> codec() {
            return CodecHolder.CODEC;
        }

        private static final class CodecHolder {
            /**
             * Built only when codec() first touches the holder; the ids returned by id() are the
             * strings the StableId contract exposes, not the constant names.
             */
            private static final Codec<ObjectiveType> CODEC = StrategicCodecs.stableEnum(OTHER, ObjectiveType.values());
        }
    }

    /** Stable response posture; values are save/datapack data, not Java enum names. */
    public enum AlertLevel implements StrategicCodecs.StableId {
        CALM("calm"),
        WATCH("watch"),
        ALERT("alert"),
        SIEGE("siege");

        private final String id;

        AlertLevel(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return this.id;
        }

        static Codec<AlertLevel> codec() {
            return CodecHolder.CODEC;
        }

        private static final class CodecHolder {
            private static final Codec<AlertLevel> CODEC = StrategicCodecs.stableEnum(CALM, AlertLevel.values());
        }
    }

    /**
     * An operational target. {@code integrity}/{@code maxIntegrity} model
     * partial damage; {@code required} marks objectives whose loss defeats the
     * stronghold (see {@link #defeated}).
     */
    public record Objective(
            UUID id,
            ObjectiveType type,
            DimensionPos position,
            int integrity,
            int maxIntegrity,
            boolean required) {

        /**
         * Each null reference is replaced, so code reading an Objective never has to null-check
         * its type or position.
         */
        public Objective {
            if (id == null) {
                id = new UUID(0L, 0L);
            }
            if (type == null) {
                type = ObjectiveType.OTHER;
            }
            if (position == null) {
                position = new DimensionPos("minecraft:overworld", 0L);
            }
            maxIntegrity = StrategicCodecs.clamp(maxIntegrity, 1, 10000);
            // Order matters: integrity's upper bound is the maxIntegrity already normalized on the
            // line above, not the raw argument.
            integrity = StrategicCodecs.clamp(integrity, 0, maxIntegrity);
        }

        /**
         * Anything at or below 0 counts as disabled; defeated applies this test to required
         * objectives only.
         */
        public boolean disabled() {
            return this.integrity <= 0;
        }

        /** Returns an objective damaged by {@code amount}, clamped at 0 (disabled). */
        public Objective damage(int amount) {
            // Zero or negative amounts return this same instance, so a negative amount can't be
            // used to heal.
            if (amount <= 0) {
                return this;
            }
            // The difference may be negative; bounding it is left to the constructor. For example,
            // integrity 30 with amount 50 passes -20 to it.
            return new Objective(this.id, this.type, this.position, this.integrity - amount, this.maxIntegrity, this.required);
        }

        /** Returns an objective repaired by {@code amount}, clamped at {@link #maxIntegrity}. */
        public Objective repair(int amount) {
            // Zero or negative amounts return this instance rather than damaging it.
            if (amount <= 0) {
                return this;
            }
            // Going past the maximum is also left to the constructor: integrity 90, amount 25 and
            // maxIntegrity 100 pass 115 to clamp with 100 as its upper bound.
            return new Objective(this.id, this.type, this.position, this.integrity + amount, this.maxIntegrity, this.required);
        }

        private static final class CodecHolder {
            /**
             * Decodes through Objective::new, so stored values are bounded again on load. Missing
             * integrity and max_integrity each default to 100, and required defaults to true. id
             * and position must be present.
             */
            private static final Codec<Objective> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Objective::id),
                    ObjectiveType.codec().optionalFieldOf("type", ObjectiveType.OTHER).forGetter(Objective::type),
                    DimensionPos.codec().fieldOf("position").forGetter(Objective::position),
                    Codec.INT.optionalFieldOf("integrity", 100).forGetter(Objective::integrity),
                    Codec.INT.optionalFieldOf("max_integrity", 100).forGetter(Objective::maxIntegrity),
                    Codec.BOOL.optionalFieldOf("required", true).forGetter(Objective::required)
            ).apply(instance, Objective::new));
        }

        static Codec<Objective> codec() {
            return CodecHolder.CODEC;
        }
    }

    /**
     * Pure-data block snapshot for rollback: a block id (string, e.g.
     * "minecraft:oak_stairs") plus its string-serialized state properties.
     */
    public record BlockSnapshot(String blockId, Map<String, String> properties) {
        public BlockSnapshot {
            blockId = StrategicCodecs.resourceId(blockId);
            // Properties are rebuilt entry by entry; if two keys give the same text after the text
            // step, the later put replaces the earlier entry.
            var clean = new LinkedHashMap<String, String>();
            StrategicCodecs.boundedMap(properties, 32).forEach((key, value) -> clean.put(
                    StrategicCodecs.text(key, 48, "property"), StrategicCodecs.text(value, 64, "")));
            // Map.copyOf yields an unmodifiable map whose iteration order is unspecified, so the
            // LinkedHashMap's insertion order does not carry over.
            properties = Map.copyOf(clean);
        }

        static Codec<BlockSnapshot> codec() {
            return CodecHolder.CODEC;
        }

        private static final class CodecHolder {
            /**
             * A missing block decodes as minecraft:air and missing properties as an empty map;
             * both then pass through the constructor's bounds.
             */
            private static final Codec<BlockSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.optionalFieldOf("block", "minecraft:air").forGetter(BlockSnapshot::blockId),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING)
                            .optionalFieldOf("properties", java.util.Map.of())
                            .forGetter(BlockSnapshot::properties)
            ).apply(instance, BlockSnapshot::new));
        }
    }

    /**
     * One block an operation changed: original snapshot plus the block that was
     * expected to occupy the position after application, and whether it has
     * been restored.
     */
    public record DamageRecord(
            UUID id,
            UUID operationId,
            DimensionPos position,
            BlockSnapshot original,
            BlockSnapshot expectedCurrent,
            long recordedAt,
            boolean restored) {
        /**
         * operationId falls back to this record's id only after id itself is made non-null. Both
         * snapshots default to air with no properties.
         */
        public DamageRecord {
            if (id == null) {
                id = new UUID(0L, 0L);
            }
            if (operationId == null) {
                operationId = id;
            }
            if (position == null) {
                position = new DimensionPos("minecraft:overworld", 0L);
            }
            if (original == null) {
                original = new BlockSnapshot("minecraft:air", java.util.Map.of());
            }
            if (expectedCurrent == null) {
                expectedCurrent = new BlockSnapshot("minecraft:air", java.util.Map.of());
            }
            recordedAt = StrategicCodecs.nonNegative(recordedAt);
        }

        private static final class CodecHolder {
            /**
             * original must be present in stored data. expected_current may be absent and then
             * decodes as air, and restored defaults to false.
             */
            private static final Codec<DamageRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(DamageRecord::id),
                    UUIDUtil.STRING_CODEC.fieldOf("operation").forGetter(DamageRecord::operationId),
                    DimensionPos.codec().fieldOf("position").forGetter(DamageRecord::position),
                    BlockSnapshot.codec().fieldOf("original").forGetter(DamageRecord::original),
                    BlockSnapshot.codec().optionalFieldOf("expected_current", new BlockSnapshot("minecraft:air", java.util.Map.of())).forGetter(DamageRecord::expectedCurrent),
                    Codec.LONG.optionalFieldOf("recorded_at", 0L).forGetter(DamageRecord::recordedAt),
                    Codec.BOOL.optionalFieldOf("restored", false).forGetter(DamageRecord::restored)
            ).apply(instance, DamageRecord::new));
        }

        static Codec<DamageRecord> codec() {
            return CodecHolder.CODEC;
        }
    }

    /**
     * Sums integrity and maxIntegrity over required objectives only, then divides. Example:
     * required 50/100 and 25/100 plus an optional 0/100 give 75 / 200 = 0.375. With no required
     * objectives maximum stays 0, and the method returns 1.0 instead of dividing by zero.
     */
    public double integrityFraction() {
        int current = 0;
        int maximum = 0;
        for (var objective : this.objectives) {
            if (objective.required()) {
                current += objective.integrity();
                maximum += objective.maxIntegrity();
            }
        }
        return maximum == 0 ? 1.0D : (double) current / (double) maximum;
    }

    /**
     * True once any single required objective is disabled, whatever the pooled fraction. Required
     * 0/100 and 100/100 give integrityFraction 0.5, yet this returns true. An empty or
     * all-optional list gives false.
     */
    public boolean defeated() {
        return this.objectives.stream().filter(Objective::required).anyMatch(Objective::disabled);
    }

    private static final class CodecHolder {
        /**
         * A missing radius decodes as 48 and a missing active flag as true; id, coalition and
         * anchor must be present. Decoding calls the canonical constructor, so lists and numbers
         * are bounded again on load.
         */
        private static final Codec<StrongholdState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(StrongholdState::id),
                UUIDUtil.STRING_CODEC.fieldOf("coalition").forGetter(StrongholdState::coalitionId),
                Codec.STRING.optionalFieldOf("name", "Stronghold").forGetter(StrongholdState::name),
                DimensionPos.codec().fieldOf("anchor").forGetter(StrongholdState::anchor),
                Codec.INT.optionalFieldOf("radius", 48).forGetter(StrongholdState::radius),
                Objective.codec().listOf().optionalFieldOf("objectives", List.of()).forGetter(StrongholdState::objectives),
                AlertLevel.codec().optionalFieldOf("alert", AlertLevel.CALM).forGetter(StrongholdState::alertLevel),
                DamageRecord.codec().listOf().optionalFieldOf("damage_ledger", List.of()).forGetter(StrongholdState::damageLedger),
                Codec.BOOL.optionalFieldOf("active", true).forGetter(StrongholdState::active),
                Codec.LONG.optionalFieldOf("declared_at", 0L).forGetter(StrongholdState::declaredAt),
                Codec.INT.optionalFieldOf("revision", 0).forGetter(StrongholdState::revision)
        ).apply(instance, StrongholdState::new));
    }

    public static Codec<StrongholdState> codec() {
        return CodecHolder.CODEC;
    }
}
