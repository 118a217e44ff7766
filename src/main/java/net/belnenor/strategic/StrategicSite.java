/*
 * Immutable value record for a site on the war map. Its compact constructor normalizes every
 * instance, whether built in code or decoded, by replacing null fields with defaults, dropping the
 * coalition id unless the allegiance is COALITION, bounding integrity, and turning off sites whose
 * integrity is 0. The nested enums carry stable string ids for serialization. Each codec sits in a
 * nested holder class that is initialized on first use.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A strategic site. The constructor fills in missing values, drops the coalition for
 * non-coalition allegiance, clamps integrity and deactivates destroyed sites.
 */
public record StrategicSite(UUID id, StrategicSite.SiteType type, StrategicSite.Allegiance allegiance,
                            Optional<UUID> coalitionId, DimensionPos position, int integrity, int maxIntegrity,
                            WarResources productionPerDay, boolean discovered, boolean active,
                            long lastProductionAt) {
    public StrategicSite {
        if (id == null) id = new UUID(0L, 0L);
        if (type == null) type = SiteType.OTHER;
        if (allegiance == null) allegiance = Allegiance.NEUTRAL;
        coalitionId = coalitionId == null ? Optional.empty() : coalitionId;
        // Runs after the null check, so a HORDE or NEUTRAL site never carries a coalition id, even
        // if one was passed in or decoded.
        if (allegiance != Allegiance.COALITION) coalitionId = Optional.empty();
        if (position == null) position = new DimensionPos("minecraft:overworld", 0L);
        // The maximum is bounded to the range 1 to 10000 first, so the integrity bound on the next
        // line uses the adjusted maximum instead of the raw argument.
        maxIntegrity = StrategicCodecs.clamp(maxIntegrity, 1, 10_000);
        integrity = StrategicCodecs.clamp(integrity, 0, maxIntegrity);
        if (productionPerDay == null) productionPerDay = WarResources.ZERO;
        lastProductionAt = StrategicCodecs.nonNegative(lastProductionAt);
        // Uses the already-bounded integrity: a site with integrity 0 is inactive even if active
        // was passed as true.
        active = active && integrity > 0;
    }

    public static Codec<StrategicSite> codec() {
        return CodecHolder.CODEC;
    }

    /**
     * Serialized through its string id; OTHER is passed to stableEnum as the default.
     */
    public enum SiteType implements StrategicCodecs.StableId {
        WAR_CAMP("war_camp"), DEPOT("depot"), FORGE("forge"), RELAY("relay"), CONVOY("convoy"),
        PORTAL_ANCHOR("portal_anchor"), SOVEREIGN_ANCHOR("sovereign_anchor"),
        SAFEHOUSE("safehouse"), OTHER("other");
        private final String id;
        static Codec<SiteType> codec() { return CodecHolder.CODEC; }
        SiteType(String id) { this.id = id; }
        @Override public String id() { return id; }
        /**
         * Holder class, so the codec is built on first call to codec() and not while the enum
         * constants are being initialized.
         */
        private static final class CodecHolder { private static final Codec<SiteType> CODEC =
                StrategicCodecs.stableEnum(OTHER, SiteType.values()); }
    }

    /**
     * NEUTRAL is the default both for a null allegiance in the constructor and in the codec.
     */
    public enum Allegiance implements StrategicCodecs.StableId {
        HORDE("horde"), COALITION("coalition"), NEUTRAL("neutral");
        private final String id;
        static Codec<Allegiance> codec() { return CodecHolder.CODEC; }
        Allegiance(String id) { this.id = id; }
        @Override public String id() { return id; }
        private static final class CodecHolder { private static final Codec<Allegiance> CODEC =
                StrategicCodecs.stableEnum(NEUTRAL, Allegiance.values()); }
    }

    /**
     * Only id and position are required; a missing integrity or max_integrity reads as 100, active
     * as true and discovered as false. Decoded values then pass through the compact constructor,
     * so out-of-range numbers are normalized on load.
     */
    private static final class CodecHolder { private static final Codec<StrategicSite> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(StrategicSite::id),
                    SiteType.codec().optionalFieldOf("type", SiteType.OTHER).forGetter(StrategicSite::type),
                    Allegiance.codec().optionalFieldOf("allegiance", Allegiance.NEUTRAL)
                            .forGetter(StrategicSite::allegiance),
                    UUIDUtil.STRING_CODEC.optionalFieldOf("coalition").forGetter(StrategicSite::coalitionId),
                    DimensionPos.codec().fieldOf("position").forGetter(StrategicSite::position),
                    Codec.INT.optionalFieldOf("integrity", 100).forGetter(StrategicSite::integrity),
                    Codec.INT.optionalFieldOf("max_integrity", 100).forGetter(StrategicSite::maxIntegrity),
                    WarResources.codec().optionalFieldOf("production", WarResources.ZERO)
                            .forGetter(StrategicSite::productionPerDay),
                    Codec.BOOL.optionalFieldOf("discovered", false).forGetter(StrategicSite::discovered),
                    Codec.BOOL.optionalFieldOf("active", true).forGetter(StrategicSite::active),
                    Codec.LONG.optionalFieldOf("last_production_at", 0L).forGetter(StrategicSite::lastProductionAt)
            ).apply(instance, StrategicSite::new)); }
}
