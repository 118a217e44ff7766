package net.belnenor.threat;

/**
 * Immutable observation of one player at one snapshot tick.
 *
 * <p>Holds the raw inputs that drive scoring, so the scoring math stays pure.
 *
 * @param bestArmorTier      armor tier 0-6
 * @param bestWeaponTier     weapon tier 0-6
 * @param totalEnchantLevels sum of enchantment levels
 * @param gameDays           game age in days
 * @param wealth             normalized wealth in [0, 1] (see {@code WealthTable})
 * @param mobKills           mob kills
 * @param deaths             deaths
 * @param recentDeathDebuff  decaying 0-1 mercy factor
 * @param infrastructure     milestone progress 0-7
 * @param enteredNether      has the player ever entered the Nether
 * @param enteredEnd         has the player ever entered the End
 * @param killedWither       has the player ever slain the Wither
 * @param killedDragon       has the player ever slain the Ender Dragon
 */
public record ThreatSnapshot(
        int bestArmorTier,
        int bestWeaponTier,
        int totalEnchantLevels,
        long gameDays,
        double wealth,
        long mobKills,
        long deaths,
        double recentDeathDebuff,
        int infrastructure,
        boolean enteredNether,
        boolean enteredEnd,
        boolean killedWither,
        boolean killedDragon,
        double observedCapability,
        double currentReadiness,
        double skillCalibration,
        double industry,
        double strategicPower,
        double theaterPower,
        String dimension
) {
    /** Constructor without the adaptive axes; derives them from the basic inputs. */
    public ThreatSnapshot(int bestArmorTier, int bestWeaponTier, int totalEnchantLevels, long gameDays,
            double wealth, long mobKills, long deaths, double recentDeathDebuff, int infrastructure,
            boolean enteredNether, boolean enteredEnd, boolean killedWither, boolean killedDragon) {
        // Capability and readiness both come from gear. Skill starts neutral at 0.5, industry is
        // infrastructure out of 7, and strategic and theater power are 0. Example gear: armor 6,
        // weapon 3 and 100 enchant levels give 0.55 + 0.175 + 0.05 = 0.775.
        this(bestArmorTier, bestWeaponTier, totalEnchantLevels, gameDays, wealth, mobKills, deaths,
                recentDeathDebuff, infrastructure, enteredNether, enteredEnd, killedWither, killedDragon,
                legacyCapability(bestArmorTier, bestWeaponTier, totalEnchantLevels),
                legacyCapability(bestArmorTier, bestWeaponTier, totalEnchantLevels),
                0.5, infrastructure / 7.0, 0.0, 0.0, "minecraft:overworld");
    }

    /**
     * Only the adaptive axes are clamped here. Wealth and the death debuff are clamped later by
     * targetLevel. A null or blank dimension becomes the overworld, so theater keys are never
     * null.
     */
    public ThreatSnapshot {
        observedCapability = clamp01(observedCapability);
        currentReadiness = clamp01(currentReadiness);
        skillCalibration = clamp01(skillCalibration);
        industry = clamp01(industry);
        strategicPower = clamp01(strategicPower);
        theaterPower = clamp01(theaterPower);
        dimension = dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
    }

    /** Highest demonstrated capability persists; theater power is scoped to its dimension. */
    public ThreatSnapshot withAdaptiveState(double historicalCapability, double skill, double localTheaterPower,
            double deathMercy) {
        // The supplied deathMercy replaces recentDeathDebuff. Capability and theater power can
        // only rise above this snapshot's values, while readiness stays current.
        return new ThreatSnapshot(bestArmorTier, bestWeaponTier, totalEnchantLevels, gameDays, wealth, mobKills,
                deaths, deathMercy, infrastructure, enteredNether, enteredEnd, killedWither, killedDragon,
                Math.max(observedCapability, clamp01(historicalCapability)), currentReadiness, skill, industry,
                strategicPower, Math.max(theaterPower, clamp01(localTheaterPower)), dimension);
    }

    private static double legacyCapability(int armor, int weapon, int enchants) {
        // The weights add to 1, so tier 6 armor and weapon with 200 or more enchant levels reach
        // exactly 1.0.
        return clamp01(armor / 6.0 * 0.55 + weapon / 6.0 * 0.35 + Math.min(1.0, enchants / 200.0) * 0.10);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /** Baseline snapshot with every basic input at zero. */
    public static final ThreatSnapshot EMPTY =
            new ThreatSnapshot(0, 0, 0, 0, 0.0, 0, 0, 0.0, 0, false, false, false, false);
}
