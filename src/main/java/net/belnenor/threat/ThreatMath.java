package net.belnenor.threat;

/** Pure, side-effect-free threat math. */
public final class ThreatMath {
    public static final double MAX_LEVEL = 100.0;

    private ThreatMath() {
    }

    /**
     * The level a snapshot points at, before EMA smoothing.
     *
     * <p>Each axis is clamped or saturated to [0, 1], the axes are blended by their weights, and the result is
     * reduced by the recent-death debuff.
     */
    public static double targetLevel(ThreatSnapshot s, ThreatWeights w) {
        double capability = clamp01(s.observedCapability());
        double readiness = clamp01(s.currentReadiness());
        // Example: 100 enchant levels against the default 200 gives 0.5.
        double enchant = clamp01((double) s.totalEnchantLevels() / w.enchantLevelsForMax());
        double time = saturating(s.gameDays(), w.timeHalfLifeDays());
        double wealth = clamp01(s.wealth());
        // The half-life is a third of mobKillsForMax: with the default 500, about 167 kills give
        // 0.5 and 500 kills give 0.75.
        double combat = saturating(s.mobKills(), w.mobKillsForMax() / 3.0);
        double industry = clamp01(s.industry());
        // A neutral calibration of 0.5 maps to 0, so only above-neutral skill adds threat: 0.75
        // gives 0.5.
        double skill = clamp01((s.skillCalibration() - 0.5) * 2.0);
        double strategic = clamp01(s.strategicPower());
        double theater = clamp01(s.theaterPower());
        double milestones = milestoneProgress(s);
        // Dividing by the weight sum keeps base in [0, 1] whatever the weights add up to. A zero
        // sum would divide by zero.
        double base = (capability * w.capabilityWeight() + readiness * w.readinessWeight() + enchant * w.enchantWeight()
                + time * w.timeWeight() + wealth * w.wealthWeight() + combat * w.combatWeight()
                + industry * w.industryWeight() + skill * w.skillWeight() + strategic * w.strategicWeight()
                + theater * w.theaterWeight() + milestones * w.milestoneWeight()) / w.weightSum();
        double level = MAX_LEVEL * base;

        // Recent deaths lower the level proportionally.
        level *= 1.0 - clamp01(s.recentDeathDebuff());
        // Example: base 0.6 with a debuff of 0.3 gives 60 × 0.7 = 42.
        return Math.min(MAX_LEVEL, Math.max(0.0, level));
    }

    static double milestoneProgress(ThreatSnapshot s) {
        // The four milestones add up to exactly 1.0, so the clamp only guards rounding.
        double value = 0.0;
        if (s.enteredNether()) {
            value += 0.22;
        }
        if (s.enteredEnd()) {
            value += 0.28;
        }
        if (s.killedWither()) {
            value += 0.20;
        }
        if (s.killedDragon()) {
            value += 0.30;
        }
        return clamp01(value);
    }

    /** x/(x+halfLife): 0 at zero, 0.5 at the half-life, asymptotically 1. Negative input counts as zero. */
    static double saturating(double x, double halfLife) {
        if (x <= 0.0) {
            return 0.0;
        }
        // With a half-life of 0, any positive x gives 1.
        return x / (x + halfLife);
    }

    static double clamp01(double v) {
        return v < 0.0 ? 0.0 : Math.min(v, 1.0);
    }

    /**
     * Advances the displayed level toward a target.
     *
     * <p>Rises use the nominal per-minute alpha; falls step three times faster.
     *
     * @param minutesElapsed minutes since the last step; a longer gap is covered in one exponential jump.
     */
    public static double emaStep(double current, double target, double alphaPerMinute, double minutesElapsed) {
        // Compounds the per-minute alpha over the gap. Example: 0.075 per minute over 0.5 minutes
        // gives 1 − 0.925^0.5 ≈ 0.038. A negative gap counts as zero, so the level stays put.
        double alpha = 1.0 - Math.pow(1.0 - clamp01(alphaPerMinute), Math.max(0.0, minutesElapsed));
        if (target < current) {
            // A falling step with 0.038 becomes about 0.115.
            alpha = Math.min(1.0, alpha * 3.0);
        }
        return current + (target - current) * alpha;
    }
}
