/*
 * Holds one coalition's campaign progress as immutable records that move from HUNT to WAR to
 * RECKONING to RESOLVED. Each change returns a new CampaignArc: record adds to a milestone and
 * stamps the time, advance makes the first two transitions once canAdvance's thresholds are met,
 * and resolve ends the campaign with a chosen ending. The compact constructors normalise every
 * instance, including those decoded by the lazily built codecs, so stage, ending and counters stay
 * consistent.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Campaign progress for one coalition: the current stage, the chosen ending and the milestones
 * recorded so far.
 */
public record CampaignArc(UUID coalitionId, Stage stage, Ending ending, Milestones milestones,
        long startedAt, long updatedAt) {
    public enum Stage implements StrategicCodecs.StableId { HUNT("hunt"), WAR("war"), RECKONING("reckoning"),
        RESOLVED("resolved");

        static Codec<Stage> codec() { return CodecHolder.CODEC; }

        private final String id;
        Stage(String id) { this.id = id; }
        @Override public String id() { return id; }

        /**
         * The holder class builds the codec on the first call to codec() rather than during enum
         * initialisation, passing HUNT and every constant to StrategicCodecs.stableEnum.
         */
        private static final class CodecHolder {
            private static final Codec<Stage> CODEC = StrategicCodecs.stableEnum(HUNT, values());
        }
    }

    /**
     * NONE means no ending has been chosen, and the CampaignArc constructor allows only NONE
     * before RESOLVED.
     */
    public enum Ending implements StrategicCodecs.StableId { NONE("none"), SEVER("sever"), BIND("bind"),
        CHALLENGE("challenge");

        static Codec<Ending> codec() { return CodecHolder.CODEC; }

        private final String id;
        Ending(String id) { this.id = id; }
        @Override public String id() { return id; }

        private static final class CodecHolder {
            private static final Codec<Ending> CODEC = StrategicCodecs.stableEnum(NONE, values());
        }
    }

    /**
     * Kinds accepted by Milestones.record: three of them set one-time flags and the other five add
     * to counters.
     */
    public enum Milestone {
        STRONGHOLD_DECLARED,
        FIRST_SIEGE_RESOLVED,
        WAR_CAMP_DESTROYED,
        RELAY_DESTROYED,
        SETTLEMENT_LIBERATED,
        THEATER_DISCOVERED,
        WARLORD_DEFEATED,
        SOVEREIGN_ANCHOR_DESTROYED
    }

    public record Milestones(boolean strongholdDeclared, boolean firstSiegeResolved,
            int warCampsDestroyed, int relaysDestroyed, int settlementsLiberated,
            int theatersDiscovered, boolean warlordDefeated, int sovereignAnchorsDestroyed) {
        /**
         * Starting tally for begin, and the fallback for a null or missing milestones value.
         */
        public static final Milestones EMPTY = new Milestones(false, false, 0, 0, 0, 0, false, 0);

        /**
         * Every construction, whether from record, the codec or a caller, passes each counter
         * through StrategicCodecs.clamp with bounds 0 and 10,000 (1,024 for theaters). The flags
         * pass unchanged.
         */
        public Milestones {
            warCampsDestroyed = StrategicCodecs.clamp(warCampsDestroyed, 0, 10_000);
            relaysDestroyed = StrategicCodecs.clamp(relaysDestroyed, 0, 10_000);
            settlementsLiberated = StrategicCodecs.clamp(settlementsLiberated, 0, 10_000);
            theatersDiscovered = StrategicCodecs.clamp(theatersDiscovered, 0, 1_024);
            sovereignAnchorsDestroyed = StrategicCodecs.clamp(sovereignAnchorsDestroyed, 0, 10_000);
        }

        static Codec<Milestones> codec() { return CodecHolder.CODEC; }

        /**
         * amount is raised to at least 1, so 0 or -5 still counts once, and two war camps plus
         * amount 3 gives 5. Flag milestones ignore amount and set their flag, which changes
         * nothing if it is already true.
         */
        public Milestones record(Milestone milestone, int amount) {
            int delta = Math.max(1, amount);
            return switch (milestone) {
                case STRONGHOLD_DECLARED -> new Milestones(true, firstSiegeResolved, warCampsDestroyed,
                        relaysDestroyed, settlementsLiberated, theatersDiscovered, warlordDefeated,
                        sovereignAnchorsDestroyed);
                case FIRST_SIEGE_RESOLVED -> new Milestones(strongholdDeclared, true, warCampsDestroyed,
                        relaysDestroyed, settlementsLiberated, theatersDiscovered, warlordDefeated,
                        sovereignAnchorsDestroyed);
                case WAR_CAMP_DESTROYED -> new Milestones(strongholdDeclared, firstSiegeResolved,
                        warCampsDestroyed + delta, relaysDestroyed, settlementsLiberated,
                        theatersDiscovered, warlordDefeated, sovereignAnchorsDestroyed);
                case RELAY_DESTROYED -> new Milestones(strongholdDeclared, firstSiegeResolved,
                        warCampsDestroyed, relaysDestroyed + delta, settlementsLiberated,
                        theatersDiscovered, warlordDefeated, sovereignAnchorsDestroyed);
                case SETTLEMENT_LIBERATED -> new Milestones(strongholdDeclared, firstSiegeResolved,
                        warCampsDestroyed, relaysDestroyed, settlementsLiberated + delta,
                        theatersDiscovered, warlordDefeated, sovereignAnchorsDestroyed);
                case THEATER_DISCOVERED -> new Milestones(strongholdDeclared, firstSiegeResolved,
                        warCampsDestroyed, relaysDestroyed, settlementsLiberated,
                        theatersDiscovered + delta, warlordDefeated, sovereignAnchorsDestroyed);
                case WARLORD_DEFEATED -> new Milestones(strongholdDeclared, firstSiegeResolved,
                        warCampsDestroyed, relaysDestroyed, settlementsLiberated, theatersDiscovered,
                        true, sovereignAnchorsDestroyed);
                case SOVEREIGN_ANCHOR_DESTROYED -> new Milestones(strongholdDeclared, firstSiegeResolved,
                        warCampsDestroyed, relaysDestroyed, settlementsLiberated, theatersDiscovered,
                        warlordDefeated, sovereignAnchorsDestroyed + delta);
            };
        }

        /**
         * Every key is optional and defaults to false or 0, so partial data still decodes. Values
         * go through Milestones::new and therefore through the clamping constructor.
         */
        private static final class CodecHolder {
            private static final Codec<Milestones> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.BOOL.optionalFieldOf("stronghold_declared", false).forGetter(Milestones::strongholdDeclared),
                    Codec.BOOL.optionalFieldOf("first_siege_resolved", false).forGetter(Milestones::firstSiegeResolved),
                    Codec.INT.optionalFieldOf("war_camps_destroyed", 0).forGetter(Milestones::warCampsDestroyed),
                    Codec.INT.optionalFieldOf("relays_destroyed", 0).forGetter(Milestones::relaysDestroyed),
                    Codec.INT.optionalFieldOf("settlements_liberated", 0).forGetter(Milestones::settlementsLiberated),
                    Codec.INT.optionalFieldOf("theaters_discovered", 0).forGetter(Milestones::theatersDiscovered),
                    Codec.BOOL.optionalFieldOf("warlord_defeated", false).forGetter(Milestones::warlordDefeated),
                    Codec.INT.optionalFieldOf("sovereign_anchors_destroyed", 0).forGetter(Milestones::sovereignAnchorsDestroyed)
            ).apply(instance, Milestones::new));
        }
    }

    /**
     * Nulls become a zero UUID, HUNT, NONE and EMPTY, and updatedAt is lifted to at least the
     * normalised startedAt. An ending survives only in RESOLVED, and RESOLVED without an ending
     * drops back to RECKONING, so decoding stage resolved with no ending gives a RECKONING arc
     * that must be resolved again.
     */
    public CampaignArc {
        if (coalitionId == null) coalitionId = new UUID(0, 0);
        if (stage == null) stage = Stage.HUNT;
        if (ending == null) ending = Ending.NONE;
        if (milestones == null) milestones = Milestones.EMPTY;
        startedAt = StrategicCodecs.nonNegative(startedAt);
        updatedAt = Math.max(startedAt, updatedAt);
        if (stage != Stage.RESOLVED && ending != Ending.NONE) ending = Ending.NONE;
        if (stage == Stage.RESOLVED && ending == Ending.NONE) stage = Stage.RECKONING;
    }

    public static Codec<CampaignArc> codec() { return CodecHolder.CODEC; }

    public static CampaignArc begin(UUID coalitionId, long now) {
        return new CampaignArc(coalitionId, Stage.HUNT, Ending.NONE, Milestones.EMPTY, now, now);
    }

    /**
     * Shared gate for advance and resolve. WAR needs every listed threshold at once; for example,
     * three war camps but only one theater still returns false. A RESOLVED arc can never move on.
     */
    public boolean canAdvance() {
        return switch (stage) {
            case HUNT -> milestones.strongholdDeclared() && milestones.firstSiegeResolved();
            case WAR -> milestones.warCampsDestroyed() >= 2
                    && milestones.relaysDestroyed() >= 1
                    && milestones.settlementsLiberated() >= 1
                    && milestones.theatersDiscovered() >= 2
                    && milestones.warlordDefeated();
            case RECKONING -> milestones.sovereignAnchorsDestroyed() >= 3;
            case RESOLVED -> false;
        };
    }

    /**
     * Keeps stage and ending even when RESOLVED, a case CampaignService refuses before calling
     * this. updatedAt becomes now, which the constructor lifts to startedAt if now is earlier.
     */
    public CampaignArc record(Milestone milestone, int amount, long now) {
        return new CampaignArc(coalitionId, stage, ending, milestones.record(milestone, amount),
                startedAt, now);
    }

    /**
     * Handles only HUNT to WAR and WAR to RECKONING, since RECKONING is left only through resolve.
     * Returning this when nothing happens, including for RESOLVED, lets callers detect the no-op
     * by equality.
     */
    public CampaignArc advance(long now) {
        if (!canAdvance() || stage == Stage.RECKONING) return this;
        Stage next = stage == Stage.HUNT ? Stage.WAR : Stage.RECKONING;
        return new CampaignArc(coalitionId, next, Ending.NONE, milestones, startedAt, now);
    }

    /**
     * Only a RECKONING arc with at least 3 sovereign anchors and a real ending can resolve. Any
     * other input returns this unchanged, which CampaignService reports as not eligible.
     */
    public CampaignArc resolve(Ending selected, long now) {
        if (stage != Stage.RECKONING || !canAdvance() || selected == null || selected == Ending.NONE) {
            return this;
        }
        return new CampaignArc(coalitionId, Stage.RESOLVED, selected, milestones, startedAt, now);
    }

    /**
     * Only coalition is required, encoded as a UUID string. The other fields fall back to
     * defaults, and decoded values pass through the normalising constructor.
     */
    private static final class CodecHolder {
        private static final Codec<CampaignArc> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("coalition").forGetter(CampaignArc::coalitionId),
                Stage.codec().optionalFieldOf("stage", Stage.HUNT).forGetter(CampaignArc::stage),
                Ending.codec().optionalFieldOf("ending", Ending.NONE).forGetter(CampaignArc::ending),
                Milestones.codec().optionalFieldOf("milestones", Milestones.EMPTY)
                        .forGetter(CampaignArc::milestones),
                Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(CampaignArc::startedAt),
                Codec.LONG.optionalFieldOf("updated_at", 0L).forGetter(CampaignArc::updatedAt)
        ).apply(instance, CampaignArc::new));
    }
}
