/*
 * Tracks a coalition's per-dimension theatre records: marking a theatre discovered, storing
 * two-way portal routes, summarizing front control, and crediting daily production. Discovery and
 * routes rebuild an immutable TheaterState and write it back through StrategicService.putTheater.
 * Control reads the coalition's WarfrontData snapshot filtered to one dimension. Daily production
 * first places a zero-amount reservation under a transaction id derived from theatre and day,
 * which acts as a once-per-day marker. It then sums horde sites attached to that dimension's front
 * cells, scales each resource by the dimension and control modifiers, credits the total and
 * commits the marker.
 */
package net.belnenor.strategic.gameplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CampaignService;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.FrontCell;
import net.belnenor.strategic.FrontCellKey;
import net.belnenor.strategic.FrontState;
import net.belnenor.strategic.LogisticsPool;
import net.belnenor.strategic.LogisticsService;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicService;
import net.belnenor.strategic.StrategicSite;
import net.belnenor.strategic.TheaterState;
import net.belnenor.strategic.WarResources;
import net.belnenor.strategic.WarfrontData;
import net.belnenor.strategic.WarfrontService;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Discovery, portal routes, front control and daily production of a coalition's theatres. */
public final class TheatreRuntime {
    public record ControlSummary(FrontState state, double hordeInfluence, double coalitionInfluence, int cells) {}
    /**
     * Every multiplier is clamped into [0.25, 2.0], and a non-finite value becomes 1.0, so 3.0 is
     * stored as 2.0 and NaN as 1.0.
     */
    public record ResourceModifier(double provisions, double materiel, double intelligence, double command) {
        public ResourceModifier {
            provisions = bounded(provisions); materiel = bounded(materiel);
            intelligence = bounded(intelligence); command = bounded(command);
        }
        private static double bounded(double value) { return Math.max(0.25, Math.min(2.0, Double.isFinite(value) ? value : 1.0)); }
    }

    /**
     * Credited only when discovery creates a theatre with no prior record, never when an
     * undiscovered record already exists.
     */
    private static final WarResources FIRST_CONTACT_RESOURCES = new WarResources(18, 14, 8, 4);

    private TheatreRuntime() {}

    /**
     * Both the discovery timestamp and the reveal use overworld game time. The arrival cell is
     * revealed whenever arrival is non-null, even if the discovery write failed.
     */
    public static TheaterState discover(MinecraftServer server, UUID coalitionId, ResourceKey<Level> dimension, BlockPos arrival) {
        TheaterState discovered = discover(StrategicData.get(server), coalitionId, dimension.identifier().toString(), arrival, server.overworld().getGameTime());
        if (arrival != null) WarfrontService.reveal(WarfrontData.get(server), FrontCellKey.of(coalitionId, dimension, arrival), server.overworld().getGameTime());
        return discovered;
    }

    /**
     * A theatre that is already discovered is returned unchanged, so repeat calls neither
     * re-credit resources nor record the milestone again. An undiscovered record keeps its
     * logistics and routes. The milestone is recorded only on a successful write; on failure the
     * previous record is returned, which may be null.
     */
    public static TheaterState discover(StrategicData data, UUID coalitionId, String dimension, BlockPos arrival, long now) {
        TheaterState existing = data.theater(coalitionId, dimension).orElse(null);
        if (existing != null && existing.discovered()) return existing;
        UUID id = TheaterState.idFor(coalitionId, dimension);
        LogisticsPool logistics = existing == null ? LogisticsPool.EMPTY : existing.logistics();
        if (existing == null) logistics = logistics.credit(FIRST_CONTACT_RESOURCES);
        List<TheaterState.PortalRoute> routes = existing == null ? List.of() : existing.routes();
        TheaterState discovered = new TheaterState(id, coalitionId, dimension, logistics, routes, true,
                now);
        if (StrategicService.putTheater(data, discovered) == StrategicService.Result.SUCCESS) {
            CampaignService.record(data, coalitionId, CampaignArc.Milestone.THEATER_DISCOVERED, 1, now);
            return discovered;
        }
        return existing;
    }

    /**
     * Both endpoints must be non-null and in different dimensions, and both theatres must already
     * have records, though not necessarily discovered ones.
     */
    public static boolean recordRoute(StrategicData data, UUID coalitionId, DimensionPos from, DimensionPos to, long now) {
        if (from == null || to == null || from.dimension().equals(to.dimension())) return false;
        TheaterState source = data.theater(coalitionId, from.dimension()).orElse(null);
        TheaterState destination = data.theater(coalitionId, to.dimension()).orElse(null);
        if (source == null || destination == null) return false;
        // The non-short-circuit | writes both directions even if the first write fails; the result
        // is true if either write succeeded.
        return putRoute(data, source, from, to, now) | putRoute(data, destination, to, from, now);
    }

    /**
     * Re-recording the same from/to pair replaces the entry, so its timestamp is refreshed rather
     * than duplicated. New routes go at the end, and past 64 entries the oldest is dropped.
     * Writing a route also marks the theatre discovered and sets discoveredAt to now if it was 0,
     * without crediting first-contact resources.
     */
    private static boolean putRoute(StrategicData data, TheaterState theater, DimensionPos from, DimensionPos to, long now) {
        ArrayList<TheaterState.PortalRoute> routes = new ArrayList<>(theater.routes());
        routes.removeIf(route -> route.from().equals(from) && route.to().equals(to));
        routes.add(new TheaterState.PortalRoute(from, to, now));
        if (routes.size() > 64) routes.removeFirst();
        TheaterState updated = new TheaterState(theater.id(), theater.coalitionId(), theater.dimension(),
                theater.logistics(), routes, true,
                theater.discoveredAt() == 0L ? now : theater.discoveredAt());
        return StrategicService.putTheater(data, updated) == StrategicService.Result.SUCCESS;
    }

    /**
     * Dimension keys are compared as strings, so the argument must use the same identifier form as
     * FrontCellKey.dimension().
     */
    public static ControlSummary control(WarfrontData warfront, UUID coalitionId, String dimension, long now) {
        ArrayList<FrontCell> cells = new ArrayList<>();
        for (var entry : warfront.snapshot(coalitionId).entrySet())
            if (entry.getKey().dimension().equals(dimension)) cells.add(entry.getValue());
        return summarize(cells, now);
    }

    public static ControlSummary summarize(Iterable<FrontCell> source, long now) {
        StrategicRules.FrontSummary summary = StrategicRules.summarizeFront(source, now);
        return new ControlSummary(summary.state(), summary.hordeInfluence(), summary.coalitionInfluence(), summary.cells());
    }

    /** Dimensions have asymmetric inputs while occupation modifies production without erasing them. */
    public static ResourceModifier resourceModifier(String dimension, FrontState control) {
        // Overworld and any other dimension keep base 1.0; the Nether favours materiel and the End
        // favours intelligence and command.
        double p = 1.0, m = 1.0, i = 1.0, c = 1.0;
        if ("minecraft:the_nether".equals(dimension)) { p = .75; m = 1.40; i = .90; c = 1.10; }
        else if ("minecraft:the_end".equals(dimension)) { p = .60; m = .85; i = 1.45; c = 1.25; }
        // A null control is treated as UNKNOWN. Example: Nether materiel under OCCUPIED is 1.40 ×
        // 1.30 = 1.82, and Nether provisions under SECURED is 0.75 × 0.75 = 0.5625, both inside
        // the clamp.
        double controlFactor = switch (control == null ? FrontState.UNKNOWN : control) {
            case SECURED -> .75; case CONTESTED -> 1.05; case OCCUPIED -> 1.30; case WATCHED -> .90; case UNKNOWN -> .8;
        };
        return new ResourceModifier(p * controlFactor, m * controlFactor, i * controlFactor, c * controlFactor);
    }

    public static WarResources produceAtDawn(StrategicData data, WarfrontData warfront, UUID coalitionId, String dimension, long now) {
        // The day index is game time divided by 24000 and floored at 0, so now = 50,000 gives day
        // 2.
        return produceAtDawn(data, warfront, coalitionId, dimension, now, Math.max(0L, now / 24000L));
    }

    public static WarResources produceAtDawn(StrategicData data, WarfrontData warfront, UUID coalitionId, String dimension, long now, long worldDay) {
        TheaterState theater = data.theater(coalitionId, dimension).orElse(null);
        if (theater == null || !theater.discovered()) return WarResources.ZERO;
        long productionDay = Math.max(0L, worldDay);
        // A name-based UUID gives the same id for the same theatre and day, so every call on that
        // day targets one ledger entry.
        UUID transactionId = UUID.nameUUIDFromBytes((theater.id() + "|production|" + productionDay)
                .getBytes(StandardCharsets.UTF_8));
        LogisticsService.Change marker = LogisticsService.reserve(data, theater.id(), transactionId, WarResources.ZERO, now);
        // A marker that is already committed or refunded, conflicts, or cannot fit in the ledger
        // yields nothing, which stops a second payout on the same day.
        if (marker.result() == LogisticsPool.Result.ALREADY_COMMITTED
                || marker.result() == LogisticsPool.Result.ALREADY_REFUNDED
                || marker.result() == LogisticsPool.Result.CONFLICT
                || marker.result() == LogisticsPool.Result.LEDGER_FULL) return WarResources.ZERO;
        // Any other non-reserved result also yields nothing. ALREADY_RESERVED proceeds, so a day
        // that was reserved but never committed can still pay out.
        if (marker.result() != LogisticsPool.Result.RESERVED
                && marker.result() != LogisticsPool.Result.ALREADY_RESERVED) return WarResources.ZERO;

        // The set removes duplicates when a site is attached to several cells, so it is counted
        // once.
        Set<UUID> attached = new HashSet<>();
        warfront.snapshot(coalitionId).forEach((key, cell) -> {
            if (key.dimension().equals(dimension)) attached.addAll(cell.siteIds());
        });
        ControlSummary control = control(warfront, coalitionId, dimension, now);
        ResourceModifier modifier = resourceModifier(dimension, control.state());
        int provisions = 0, materiel = 0, intelligence = 0, command = 0;
        // Sorting fixes the iteration order so the result does not depend on HashSet ordering.
        for (UUID siteId : attached.stream().sorted().toList()) {
            StrategicSite site = data.site(siteId).orElse(null);
            // Only active horde-allegiance sites that actually sit in this dimension contribute;
            // missing sites are skipped.
            if (site == null || !site.active() || site.allegiance() != StrategicSite.Allegiance.HORDE
                    || !site.position().dimension().equals(dimension)) continue;
            WarResources produced = site.productionPerDay();
            provisions += produced.provisions();
            materiel += produced.materiel();
            intelligence += produced.intelligence();
            command += produced.command();
        }
        WarResources total = new WarResources(scaled(provisions, modifier.provisions()),
                scaled(materiel, modifier.materiel()), scaled(intelligence, modifier.intelligence()),
                scaled(command, modifier.command()));
        // The credit happens only for a non-zero total, but the commit always runs, so a day with
        // no production still closes its marker.
        if (!total.isZero()) LogisticsService.credit(data, theater.id(), total);
        LogisticsService.commit(data, theater.id(), transactionId);
        return total;
    }

    /**
     * The result is rounded and clamped to [0, 10,000]; for example 37 × 1.82 = 67.34 gives 67,
     * and a negative product gives 0.
     */
    private static int scaled(int value, double multiplier) {
        return Math.max(0, Math.min(10_000, (int) Math.round(value * multiplier)));
    }
}
