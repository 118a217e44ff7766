/*
 * Holds the tuning values for threat scoring. `ThreatMath.targetLevel` divides its weighted blend
 * by `weightSum`, so the eleven axis weights are relative shares rather than fixed fractions. The
 * remaining fields set saturation points, death mercy and the smoothing rate.
 */
package net.belnenor.threat;

/**
 * Balance knobs for threat scoring, as a value object so balance can be swapped without touching the scoring code.
 */
public record ThreatWeights(
        double capabilityWeight,
        double readinessWeight,
        double enchantWeight,
        double timeWeight,
        double wealthWeight,
        double combatWeight,
        double industryWeight,
        double skillWeight,
        double strategicWeight,
        double theaterWeight,
        double milestoneWeight,
        double timeHalfLifeDays,
        int enchantLevelsForMax,
        long mobKillsForMax,
        double deathMercy,
        double emaAlphaPerMinute
) {
    /**
     * The axis weights sum to 1.00. A 40-day half-life puts the time axis at 0.5 on day 40.
     * Enchantments saturate at 200 levels. Mob kills reach half at 500/3 ≈ 167. Each death adds
     * 0.15 mercy, so four deaths reach the 0.6 cap.
     */
    public static final ThreatWeights DEFAULT = new ThreatWeights(
            0.20,
            0.16,
            0.06,
            0.10,
            0.08,
            0.10,
            0.12,
            0.08,
            0.05,
            0.03,
            0.02,
            40.0,
            200,
            500L,
            0.15,
            0.075
    );

    /**
     * Only the eleven axis weights are summed; the scalar settings after them are excluded.
     */
    public double weightSum() {
        return capabilityWeight + readinessWeight + enchantWeight + timeWeight + wealthWeight + combatWeight
                + industryWeight + skillWeight + strategicWeight + theaterWeight + milestoneWeight;
    }
}
