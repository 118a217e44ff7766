/*
 * Static rule functions for the strategic layer: resource costs and disruption amounts, siege and
 * campaign step mapping, settlement and front evolution, courier escape offsets and a radius check
 * on packed positions. Functions that take an enum map null to a fallback constant, and numeric
 * inputs are clamped before use, so callers get a value instead of an exception. No state is
 * shared; the only internal calls are from containsPacked to the private unpack helpers.
 */
package net.belnenor.strategic.gameplay;

import java.util.Locale;

import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.FrontCell;
import net.belnenor.strategic.FrontState;
import net.belnenor.strategic.SettlementState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.WarResources;

/**
 * Pure strategic rules.  Every decision here is deterministic and reads only its
 * arguments.
 */
public final class StrategicRules {
    /**
     * PREPARING through ASSAULTING run in order toward WON; WON, LOST and WITHDRAWN are terminal
     * in nextSiegeStep.
     */
    public enum SiegeStep { PREPARING, PROBING, BREACHING, ASSAULTING, WON, LOST, WITHDRAWN }
    public enum CampaignStep { HUNT, WAR, RECKONING, ENDING_CHOICE, COMPLETE }

    public record SettlementTransition(SettlementState.Status status, int morale, int safety) {}
    public record FrontSummary(FrontState state, double hordeInfluence,
                               double coalitionInfluence, int cells) {}
    public record CounterwarRule(double requiredProgress,
                                 WarResources hordeDisruption) {}
    public record CourierOffset(int x, int z) {}

    private StrategicRules() {}

    public static boolean capacityAvailable(int currentSize, int maximum) {
        // A negative size counts as zero, and a maximum of zero or less never has room: (3, 5) is
        // true, (5, 5) false.
        return maximum > 0 && Math.max(0, currentSize) < maximum;
    }

    public static CounterwarRule counterwarRule(WarOperation.Type type) {
        return switch (type == null ? WarOperation.Type.OTHER : type) {
            // The WarResources fields are provisions, materiel, intelligence and command. Recon
            // needs 200 progress; the other counter-operations need 1. The siege, final and OTHER
            // types need none and disrupt nothing.
            case RECON_FRONT -> new CounterwarRule(200, new WarResources(2, 0, 7, 1));
            case SABOTAGE_DEPOT -> new CounterwarRule(1, new WarResources(0, 8, 2, 0));
            case INTERCEPT_COURIER -> new CounterwarRule(1, new WarResources(0, 0, 8, 1));
            case PLANT_FALSE_ORDERS -> new CounterwarRule(1, new WarResources(0, 0, 10, 2));
            case RESCUE_REFUGEES -> new CounterwarRule(1, new WarResources(8, 2, 2, 1));
            case OBJECTIVE_SIEGE, FINAL_RECKONING, OTHER ->
                    new CounterwarRule(0, WarResources.ZERO);
        };
    }

    /** Progress as a fraction of the requirement, capped at 1; zero for invalid input. */
    public static double normalizedProgress(double requiredProgress, double rawProgress) {
        // NaN, infinite or non-positive inputs give 0; with 200 required, 50 raw gives 0.25 and
        // 300 raw gives 1.
        if (!Double.isFinite(requiredProgress) || requiredProgress <= 0
                || !Double.isFinite(rawProgress) || rawProgress <= 0) return 0;
        return Math.min(1, rawProgress / requiredProgress);
    }

    /** Deterministic offset at the bounded distance, in a direction derived from the seed. */
    public static CourierOffset courierEscapeOffset(long seed, int distance) {
        // The distance is clamped to 1..1024.
        int boundedDistance = Math.max(1, Math.min(1024, distance));
        // floorMod keeps even negative seeds in 0..6282, so the angle spans 0 to 6.282 radians,
        // just short of a full turn. Seed 1571 at distance 100 gives an angle of 1.571 and an
        // offset of (0, 100).
        int direction = (int) Math.floorMod(seed, 6283L);
        double angle = direction / 1000.0;
        return new CourierOffset(
                (int) Math.round(Math.cos(angle) * boundedDistance),
                (int) Math.round(Math.sin(angle) * boundedDistance));
    }

    /** Caps each requested resource at what is available. */
    public static WarResources boundedInterception(WarResources requested, WarResources available) {
        // A null argument counts as all zeros.
        WarResources wanted = requested == null ? WarResources.ZERO : requested;
        WarResources current = available == null ? WarResources.ZERO : available;
        return new WarResources(
                Math.min(wanted.provisions(), current.provisions()),
                Math.min(wanted.materiel(), current.materiel()),
                Math.min(wanted.intelligence(), current.intelligence()),
                Math.min(wanted.command(), current.command()));
    }

    /** Advances a siege one step; terminal steps stay where they are. */
    public static SiegeStep nextSiegeStep(SiegeStep phase) {
        // A null phase counts as PREPARING, so it advances to PROBING.
        return switch (phase == null ? SiegeStep.PREPARING : phase) {
            case PREPARING -> SiegeStep.PROBING;
            case PROBING -> SiegeStep.BREACHING;
            case BREACHING -> SiegeStep.ASSAULTING;
            case ASSAULTING -> SiegeStep.WON;
            case WON -> SiegeStep.WON;
            case LOST -> SiegeStep.LOST;
            case WITHDRAWN -> SiegeStep.WITHDRAWN;
        };
    }

    public static SiegeStep siegeStep(String subphase, boolean preparing,
                                      boolean complete, boolean failed, boolean withdrawn) {
        // Flags are checked first: withdrawn beats complete, which beats failed. A subphase such
        // as "siege_breaching" then maps to BREACHING. Locale.ROOT keeps uppercasing independent
        // of the default locale, and an unknown suffix falls through to the preparing flag.
        if (withdrawn) return SiegeStep.WITHDRAWN;
        if (complete) return SiegeStep.WON;
        if (failed) return SiegeStep.LOST;
        if (subphase != null && subphase.startsWith("siege_")) {
            try {
                return SiegeStep.valueOf(subphase.substring("siege_".length()).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {}
        }
        return preparing ? SiegeStep.PREPARING : SiegeStep.PROBING;
    }

    public static int scaledWaveSize(int baseline, int activeParticipants, int maximum) {
        if (baseline <= 0 || maximum <= 0) return 0;
        // At least one participant is passed to the scale.
        double scale = CoalitionState.activeWarScale(Math.max(1, activeParticipants));
        // The result is rounded up and then clamped to 1..maximum, so any positive baseline yields
        // at least one.
        return Math.max(1, Math.min(maximum, (int) Math.ceil(baseline * scale)));
    }

    public static WarResources siegeCost(int requiredObjectives, int radius) {
        // With 3 required objectives and radius 48, the cost is 16 provisions, 9 materiel, 6
        // intelligence and 2 command. A radius below 16 counts as 16.
        int required = Math.max(1, requiredObjectives);
        int boundedRadius = Math.max(16, radius);
        return new WarResources(
                10 + required * 2,
                6 + Math.max(1, boundedRadius / 16),
                3 + required,
                2);
    }

    public static boolean siegeCoreReady(boolean hasWarTable, boolean hasWarStandard,
                                         boolean hasWard) {
        return hasWarTable && hasWarStandard && hasWard;
    }

    public static CampaignStep campaignStep(CampaignArc.Stage stage, boolean finalDefeated) {
        return switch (stage == null ? CampaignArc.Stage.HUNT : stage) {
            case HUNT -> CampaignStep.HUNT;
            case WAR -> CampaignStep.WAR;
            // RECKONING turns into ENDING_CHOICE once the final foe is defeated; a null stage
            // counts as HUNT.
            case RECKONING -> finalDefeated ? CampaignStep.ENDING_CHOICE : CampaignStep.RECKONING;
            case RESOLVED -> CampaignStep.COMPLETE;
        };
    }

    public static WarResources endingDisruption(CampaignArc.Ending ending) {
        return switch (ending == null ? CampaignArc.Ending.NONE : ending) {
            case SEVER -> new WarResources(10, 32, 8, 10);
            case BIND -> new WarResources(12, 12, 30, 12);
            case CHALLENGE -> new WarResources(34, 16, 10, 16);
            case NONE -> WarResources.ZERO;
        };
    }

    public static SettlementTransition evolveSettlement(SettlementState.Status currentStatus,
                                                        int currentMorale, int currentSafety, int population,
                                                        int hostiles, boolean defended,
                                                        boolean hasWaitingRefugees) {
        population = Math.max(0, population);
        hostiles = Math.max(0, hostiles);
        // Defended gives +4 safety and +3 morale whatever the hostiles. With no hostiles it gives
        // +2 and +1. Otherwise safety drops 2 + 2 per hostile, capped at 12, and morale drops by 1
        // per hostile, capped at 8: 3 hostiles give -8 and -3. Both results are then clamped to
        // 0..100.
        int safetyDelta = defended ? 4 : hostiles == 0 ? 2 : -Math.min(12, 2 + hostiles * 2);
        int moraleDelta = defended ? 3 : hostiles == 0 ? 1 : -Math.min(8, hostiles);
        int safety = Math.max(0, Math.min(100, currentSafety + safetyDelta));
        int morale = Math.max(0, Math.min(100, currentMorale + moraleDelta));

        SettlementState.Status status;
        // Checked in order: empty with no refugees waiting is ABANDONED, even if occupied.
        // OCCUPIED stays occupied. Hostiles of at least max(3, population/2) with safety of 25 or
        // less occupy. No hostiles with safety of 45 or more is FREE, but LIBERATED is kept.
        // Anything else is THREATENED.
        if (population == 0 && !hasWaitingRefugees) status = SettlementState.Status.ABANDONED;
        else if (currentStatus == SettlementState.Status.OCCUPIED) status = SettlementState.Status.OCCUPIED;
        else if (hostiles >= Math.max(3, population / 2) && safety <= 25) status = SettlementState.Status.OCCUPIED;
        else if (hostiles <= 0 && safety >= 45) status = currentStatus == SettlementState.Status.LIBERATED
                ? SettlementState.Status.LIBERATED : SettlementState.Status.FREE;
        else status = SettlementState.Status.THREATENED;
        return new SettlementTransition(status, morale, safety);
    }

    public static FrontSummary summarizeFront(Iterable<FrontCell> source, long now) {
        double hordeSum = 0;
        double coalitionSum = 0;
        int discovered = 0;
        int occupied = 0;
        int secured = 0;
        if (source != null) for (FrontCell original : source) {
            if (original == null) continue;
            // Each cell is decayed to now before counting, and undiscovered cells are ignored
            // entirely.
            FrontCell cell = original.decayTo(now);
            if (!cell.discovered()) continue;
            discovered++;
            hordeSum += cell.hordeInfluence();
            coalitionSum += cell.coalitionInfluence();
            if (cell.state() == FrontState.OCCUPIED) occupied++;
            if (cell.state() == FrontState.SECURED) secured++;
        }
        FrontState state;
        // A majority is strictly more than half by integer division: 3 occupied of 5 beats 2.
        // Occupied is tested before secured. CONTESTED means combined influence averages at least
        // 50 per cell.
        if (discovered == 0) state = FrontState.UNKNOWN;
        else if (occupied > discovered / 2) state = FrontState.OCCUPIED;
        else if (secured > discovered / 2) state = FrontState.SECURED;
        else if (hordeSum + coalitionSum >= discovered * 50.0) state = FrontState.CONTESTED;
        else state = FrontState.WATCHED;
        return new FrontSummary(state,
                discovered == 0 ? 0 : hordeSum / discovered,
                discovered == 0 ? 0 : coalitionSum / discovered,
                discovered);
    }

    /**
     * Whether a packed block position lies within the radius of a packed anchor in the
     * same dimension.
     */
    public static boolean containsPacked(String anchorDimension, long anchorPosition, int radius,
                                         String positionDimension, long position) {
        // A null anchor dimension or a different dimension is never contained.
        if (anchorDimension == null || !anchorDimension.equals(positionDimension)) return false;
        long dx = unpackX(anchorPosition) - unpackX(position);
        long dy = unpackY(anchorPosition) - unpackY(position);
        long dz = unpackZ(anchorPosition) - unpackZ(position);
        // Long arithmetic keeps the squared sums from overflowing, and comparing squares avoids a
        // square root.
        return dx * dx + dy * dy + dz * dz <= (long) radius * radius;
    }

    /**
     * X sits in the top 26 bits, Z in the next 26 and Y in the low 12; the paired shifts
     * sign-extend each field.
     */
    private static int unpackX(long packed) { return (int) (packed >> 38); }
    private static int unpackY(long packed) { return (int) (packed << 52 >> 52); }
    private static int unpackZ(long packed) { return (int) (packed << 26 >> 38); }
}
