package net.belnenor.threat;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable per-player threat: the level the directors read, the death debuff, the earned historical capability,
 * calibrated skill, and theater power keyed by dimension.
 */
public final class ThreatState {
    /** A death halves its mercy debuff every 1.5 game days. */
    private static final double DEBUFF_HALF_LIFE_DAYS = 1.5;
    /** Repeated deaths stack, but never beyond this cap. */
    private static final double DEBUFF_CAP = 0.6;

    private double level;
    private double deathDebuff;
    private double historicalCapability;
    private double skillCalibration = 0.5; // Neutral until performance is recorded.
    private double skillConfidence;
    private final Map<String, Double> theaterRatings = new HashMap<>();

    public ThreatState() {
    }

    /**
     * Unlike the full constructor, these values are stored unclamped.
     */
    public ThreatState(double level, double deathDebuff) {
        this.level = level;
        this.deathDebuff = deathDebuff;
    }

    /**
     * Non-finite numbers become 0. Theater entries with a null key, a null value or a non-finite
     * value are dropped.
     */
    public ThreatState(double level, double deathDebuff, double historicalCapability, double skillCalibration,
            double skillConfidence, Map<String, Double> theaterRatings) {
        this.level = clampLevel(level);
        this.deathDebuff = clamp01(deathDebuff);
        this.historicalCapability = clamp01(historicalCapability);
        this.skillCalibration = clamp01(skillCalibration);
        this.skillConfidence = clamp01(skillConfidence);
        if (theaterRatings != null) {
            theaterRatings.forEach((key, value) -> {
                if (key != null && value != null && Double.isFinite(value)) {
                    this.theaterRatings.put(key, clamp01(value));
                }
            });
        }
    }

    public double level() {
        return level;
    }

    public double deathDebuff() {
        return deathDebuff;
    }

    public double historicalCapability() {
        return historicalCapability;
    }

    public double skillCalibration() {
        return skillCalibration;
    }

    public double skillConfidence() {
        return skillConfidence;
    }

    public Map<String, Double> theaterRatings() {
        // Returns an unmodifiable copy, so callers cannot change the ratings.
        return Map.copyOf(theaterRatings);
    }

    public double theaterRating(String dimension) {
        // A dimension never ticked rates 0.
        return theaterRatings.getOrDefault(dimension, 0.0);
    }

    /**
     * One scoring pass: decay the death debuff, fold in this interval's snapshot, smooth toward the target.
     */
    public void tick(ThreatSnapshot snapshot, ThreatWeights weights, double minutesElapsed) {
        // A game day lasts 20 minutes.
        double daysElapsed = minutesElapsed / 20.0;
        // Per 0.5-minute pass this is 0.5^(0.025/1.5) ≈ 0.9885. A 0.15 debuff halves after 30
        // minutes, or 60 passes.
        deathDebuff *= Math.pow(0.5, daysElapsed / DEBUFF_HALF_LIFE_DAYS);
        // Snapping small remainders to zero stops the debuff from lingering.
        if (deathDebuff < 0.005) {
            deathDebuff = 0.0;
        }
        // Raised before building the effective snapshot, so the current capability counts in this
        // target. Decay above also comes first, so the target uses the decayed debuff.
        historicalCapability = Math.max(historicalCapability, snapshot.observedCapability());
        double localRating = theaterRating(snapshot.dimension());
        ThreatSnapshot effective = snapshot.withAdaptiveState(historicalCapability, skillCalibration, localRating,
                deathDebuff);

        double target = ThreatMath.targetLevel(effective, weights);
        level = ThreatMath.emaStep(level, target, weights.emaAlphaPerMinute(), minutesElapsed);
        // withAdaptiveState keeps theaterPower at least at localRating, so the target is never
        // lower and the rating never falls. It moves 8% of the gap per minute, so 4% per pass.
        double theaterTarget = Math.max(effective.theaterPower(), target / 100.0);
        double theaterAlpha = Math.min(1.0, 0.08 * Math.max(0.0,
                minutesElapsed));
        double nextTheater = localRating + (theaterTarget - localRating) * theaterAlpha;
        // Only the snapshot's own dimension is updated.
        theaterRatings.put(snapshot.dimension(), clamp01(nextTheater));
    }

    /** Immediately sets the level to its target, without the smoothing path. */
    public double recalibrate(ThreatSnapshot snapshot, ThreatWeights weights) {
        historicalCapability = Math.max(historicalCapability, snapshot.observedCapability());
        ThreatSnapshot effective = snapshot.withAdaptiveState(historicalCapability, skillCalibration,
                theaterRating(snapshot.dimension()), deathDebuff);
        // Skips debuff decay and smoothing: both the level and the theater rating jump straight to
        // target.
        level = clampLevel(ThreatMath.targetLevel(effective, weights));
        theaterRatings.put(snapshot.dimension(), clamp01(Math.max(effective.theaterPower(), level / 100.0)));
        return level;
    }

    /** Applies one bounded performance observation to the expected-skill calibration. */
    public void recordPerformance(double performance) {
        double observation = clamp01(performance);
        // The step is 0.20 at zero confidence and 0.08 at full. Confidence grows by 0.025 per
        // observation, reaching 1 after 40.
        double alpha = 0.08 + 0.12 * (1.0 - skillConfidence);
        skillCalibration += (observation - skillCalibration) * alpha;
        skillCalibration = clamp01(skillCalibration);
        skillConfidence = clamp01(skillConfidence + 0.025);
    }

    /** Direct setter. Normal progression changes level through {@link #tick}. */
    public void forceLevel(double level) {
        this.level = clampLevel(level);
    }

    /** Mercy on death: raises the debuff that lowers the following targets, up to the cap. */
    public void onDeath(ThreatWeights weights) {
        // With the default 0.15, four deaths in quick succession reach the 0.6 cap.
        deathDebuff = Math.min(DEBUFF_CAP, deathDebuff + weights.deathMercy());
    }

    private static double clamp01(double value) {
        // Non-finite values become 0 rather than passing through.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    private static double clampLevel(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
    }
}
