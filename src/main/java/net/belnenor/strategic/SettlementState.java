/*
 * Holds the saved state of one settlement and the refugees tied to it, as an immutable record
 * whose codec and compact constructor together keep fields in range. Decoding requires only the id
 * and anchor, plus entity, origin and destination for each refugee. Other fields fall back to
 * defaults. The constructor then clamps and fills values, whether they came from storage or from
 * code.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record SettlementState(
        UUID id,
        String name,
        DimensionPos anchor,
        int radius,
        int morale,
        int safety,
        int supplies,
        Status status,
        Optional<UUID> protectorCoalitionId,
        int population,
        int refugees,
        List<Refugee> refugeeRecords,
        long lastUpdated
) {
    /**
     * Cap on refugeeRecords; only the first 128 non-null records are kept on construction.
     */
    public static final int MAX_REFUGEE_RECORDS = 128;

    public enum Status implements StrategicCodecs.StableId {
        FREE("free"),
        THREATENED("threatened"),
        OCCUPIED("occupied"),
        LIBERATED("liberated"),
        ABANDONED("abandoned");

        /**
         * Unknown status ids decode as FREE rather than failing.
         */
        private static final Codec<Status> CODEC = StrategicCodecs.stableEnum(FREE, values());

        private final String id;

        Status(String id) {
            this.id = id;
        }

        static Codec<Status> codec() {
            return CODEC;
        }

        @Override
        public String id() {
            return id;
        }
    }

    public enum RefugeeStatus implements StrategicCodecs.StableId {
        WAITING("waiting"),
        TRAVELLING("travelling"),
        SHELTERED("sheltered"),
        LOST("lost"),
        RETURNED("returned");

        /**
         * Unknown refugee status ids decode as WAITING rather than failing.
         */
        private static final Codec<RefugeeStatus> CODEC = StrategicCodecs.stableEnum(WAITING, values());

        private final String id;

        RefugeeStatus(String id) {
            this.id = id;
        }

        static Codec<RefugeeStatus> codec() {
            return CODEC;
        }

        @Override
        public String id() {
            return id;
        }
    }

    public record Refugee(UUID entityId, DimensionPos origin, DimensionPos destination,
                          RefugeeStatus status, long lastSeenAt) {
        private static final Codec<Refugee> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("entity").forGetter(Refugee::entityId),
                DimensionPos.codec().fieldOf("origin").forGetter(Refugee::origin),
                DimensionPos.codec().fieldOf("destination").forGetter(Refugee::destination),
                RefugeeStatus.CODEC.optionalFieldOf("status", RefugeeStatus.WAITING).forGetter(Refugee::status),
                Codec.LONG.optionalFieldOf("last_seen_at", 0L).forGetter(Refugee::lastSeenAt)
        ).apply(instance, Refugee::new));

        /**
         * Fills nulls so a refugee never holds null fields. A missing destination reuses origin,
         * and a negative lastSeenAt becomes 0.
         */
        public Refugee {
            if (entityId == null) entityId = new UUID(0L, 0L);
            if (origin == null) origin = new DimensionPos(StrategicCodecs.OVERWORLD, 0L);
            if (destination == null) destination = origin;
            if (status == null) status = RefugeeStatus.WAITING;
            lastSeenAt = StrategicCodecs.nonNegative(lastSeenAt);
        }

        static Codec<Refugee> codec() {
            return CODEC;
        }
    }

    /**
     * When a field is absent, the defaults are: name Settlement, radius 48, morale, safety and
     * supplies 50, status FREE, no protector, zero population and refugees, and an empty record
     * list. Each default already lies inside the constructor's ranges.
     */
    private static final Codec<SettlementState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(SettlementState::id),
            Codec.STRING.optionalFieldOf("name", "Settlement").forGetter(SettlementState::name),
            DimensionPos.codec().fieldOf("anchor").forGetter(SettlementState::anchor),
            Codec.INT.optionalFieldOf("radius", 48).forGetter(SettlementState::radius),
            Codec.INT.optionalFieldOf("morale", 50).forGetter(SettlementState::morale),
            Codec.INT.optionalFieldOf("safety", 50).forGetter(SettlementState::safety),
            Codec.INT.optionalFieldOf("supplies", 50).forGetter(SettlementState::supplies),
            Status.CODEC.optionalFieldOf("status", Status.FREE).forGetter(SettlementState::status),
            UUIDUtil.STRING_CODEC.optionalFieldOf("protector").forGetter(SettlementState::protectorCoalitionId),
            Codec.INT.optionalFieldOf("population", 0).forGetter(SettlementState::population),
            Codec.INT.optionalFieldOf("refugees", 0).forGetter(SettlementState::refugees),
            Refugee.CODEC.listOf().optionalFieldOf("refugee_records", List.of()).forGetter(SettlementState::refugeeRecords),
            Codec.LONG.optionalFieldOf("last_updated", 0L).forGetter(SettlementState::lastUpdated)
    ).apply(instance, SettlementState::new));

    public SettlementState {
        if (id == null) id = new UUID(0L, 0L);
        // Blank names fall back to Settlement; other names are stripped and cut to 64 characters.
        name = StrategicCodecs.text(name, 64, "Settlement");
        if (anchor == null) anchor = new DimensionPos(StrategicCodecs.OVERWORLD, 0L);
        // Radius is kept within 16 to 128, so a stored 0 becomes 16 and 500 becomes 128.
        radius = StrategicCodecs.clamp(radius, 16, 128);
        morale = StrategicCodecs.clamp(morale, 0, 100);
        safety = StrategicCodecs.clamp(safety, 0, 100);
        supplies = StrategicCodecs.clamp(supplies, 0, 100);
        if (status == null) status = Status.FREE;
        // An Optional component can still be passed as null directly, so it is normalised to
        // empty.
        protectorCoalitionId = protectorCoalitionId == null ? Optional.empty() : protectorCoalitionId;
        // Population is clamped before refugees because refugees is capped by the clamped
        // population: population 2000 with 1500 refugees becomes 1024 and 1024. The refugees count
        // is not tied to the size of refugeeRecords.
        population = StrategicCodecs.clamp(population, 0, 1024);
        refugees = StrategicCodecs.clamp(refugees, 0, population);
        // Keeps the first 128 non-null records in list order and makes the list unmodifiable.
        refugeeRecords = StrategicCodecs.boundedList(refugeeRecords, MAX_REFUGEE_RECORDS);
        lastUpdated = StrategicCodecs.nonNegative(lastUpdated);
    }

    public static Codec<SettlementState> codec() {
        return CODEC;
    }
}
