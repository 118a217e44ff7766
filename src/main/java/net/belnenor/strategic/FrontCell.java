/*
 * Tracks horde and coalition influence in one cell, each held in 0–100, along with the discovery
 * time, the last update time and up to 32 site ids. Every change returns a new record through the
 * clamping constructor. state() turns the two influences into a FrontState, and decayTo shrinks
 * both by 4% per 24,000 ticks since lastUpdated.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** Approximate, explicit-discovery estimate of one coalition region's pressure. */
public record FrontCell(
        double hordeInfluence,
        double coalitionInfluence,
        long discoveredAt,
        long lastUpdated,
        Set<UUID> siteIds
) {
    public static final int MAX_SITE_IDS = 32;
    /**
     * A discoveredAt of −1 marks an undiscovered cell.
     */
    public static final FrontCell UNKNOWN = new FrontCell(0.0, 0.0, -1L, 0L, Set.of());

    public FrontCell {
        hordeInfluence = StrategicCodecs.clamp(hordeInfluence, 0.0, 100.0);
        coalitionInfluence = StrategicCodecs.clamp(coalitionInfluence, 0.0, 100.0);
        // Any negative discovery time collapses to −1, so discovered() is the only test needed.
        discoveredAt = Math.max(-1L, discoveredAt);
        lastUpdated = StrategicCodecs.nonNegative(lastUpdated);
        siteIds = StrategicCodecs.boundedSet(siteIds, MAX_SITE_IDS);
    }

    public static Codec<FrontCell> codec() { return CodecHolder.CODEC; }

    public boolean discovered() { return discoveredAt >= 0L; }

    public FrontState state() {
        if (!discovered()) {
            return FrontState.UNKNOWN;
        }
        // Checks run in order, and SECURED and OCCUPIED each need 70 or more plus a 20-point lead.
        // Coalition 80 against horde 55 is SECURED. Against horde 65 the lead is only 15, so it
        // falls through to CONTESTED because the higher side is at least 25. Both sides under 25
        // give WATCHED.
        if (coalitionInfluence >= 70.0 && coalitionInfluence >= hordeInfluence + 20.0) {
            return FrontState.SECURED;
        }
        if (hordeInfluence >= 70.0 && hordeInfluence >= coalitionInfluence + 20.0) {
            return FrontState.OCCUPIED;
        }
        if (Math.max(hordeInfluence, coalitionInfluence) >= 25.0) {
            return FrontState.CONTESTED;
        }
        return FrontState.WATCHED;
    }

    /**
     * Only the first reveal stamps discoveredAt and lastUpdated; later calls return this.
     */
    public FrontCell reveal(long now) {
        return discovered() ? this : new FrontCell(hordeInfluence, coalitionInfluence, now, now, siteIds);
    }

    /**
     * Deltas may be negative; the constructor clamps the sums into 0–100. The cell becomes
     * discovered at now if it was not, and lastUpdated moves to now, so decay owed for the gap is
     * skipped unless decayTo ran first.
     */
    public FrontCell addInfluence(double hordeDelta, double coalitionDelta, long now) {
        return new FrontCell(hordeInfluence + hordeDelta, coalitionInfluence + coalitionDelta,
                discovered() ? discoveredAt : now, now, siteIds);
    }

    public FrontCell withSite(UUID siteId, long now) {
        if (siteId == null || siteIds.contains(siteId)) {
            return this;
        }
        LinkedHashSet<UUID> next = new LinkedHashSet<>(siteIds);
        // At 32 sites a new id is ignored and lastUpdated is left unchanged.
        if (next.size() >= MAX_SITE_IDS) {
            return this;
        }
        next.add(siteId);
        return new FrontCell(hordeInfluence, coalitionInfluence, discoveredAt, now, next);
    }

    public FrontCell withoutSite(UUID siteId, long now) {
        if (siteId == null || !siteIds.contains(siteId)) {
            return this;
        }
        LinkedHashSet<UUID> next = new LinkedHashSet<>(siteIds);
        next.remove(siteId);
        return new FrontCell(hordeInfluence, coalitionInfluence, discoveredAt, now, next);
    }

    public FrontCell decayTo(long now) {
        if (now <= lastUpdated) {
            return this;
        }
        // Fractional days are allowed: 48,000 ticks give 0.96² = 0.9216, so influence 50 drops to
        // 46.08.
        double days = (now - lastUpdated) / 24_000.0;
        double factor = Math.pow(0.96, days);
        return new FrontCell(hordeInfluence * factor, coalitionInfluence * factor, discoveredAt, now, siteIds);
    }

    private static final class CodecHolder {
        /**
         * Sites are stored as a list. Set.copyOf drops duplicates on decode, and the encoded list
         * follows the set's iteration order.
         */
        private static final Codec<FrontCell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.optionalFieldOf("horde", 0.0).forGetter(FrontCell::hordeInfluence),
                Codec.DOUBLE.optionalFieldOf("coalition", 0.0).forGetter(FrontCell::coalitionInfluence),
                Codec.LONG.optionalFieldOf("discovered_at", -1L).forGetter(FrontCell::discoveredAt),
                Codec.LONG.optionalFieldOf("last_updated", 0L).forGetter(FrontCell::lastUpdated),
                UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("sites", List.of())
                        .xmap(Set::copyOf, List::copyOf).forGetter(FrontCell::siteIds))
                .apply(instance, FrontCell::new));
    }
}
