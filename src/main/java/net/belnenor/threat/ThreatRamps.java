package net.belnenor.threat;

import java.util.random.RandomGenerator;

/** Smooth threat response curves. */
public final class ThreatRamps {
    private ThreatRamps() {
    }

    /** Logistic activation: 50% at the midpoint, with the width setting how gradual the rise is. */
    public static double chance(double threatLevel, double midpoint, double width) {
        // NaN or infinite threat never activates.
        if (!Double.isFinite(threatLevel)) {
            return 0;
        }
        // Width is floored at 1. Slope 4/width puts the chance at about 0.88 at midpoint + width/2
        // and about 0.98 at midpoint + width.
        double safeWidth = Math.max(1, width);
        return 1 / (1 + Math.exp(-(threatLevel - midpoint) * 4 / safeWidth));
    }

    /** Smoothstep from first sign to mature effect. The top is a plateau. */
    public static double intensity(double threatLevel, double start, double full) {
        if (full <= start) {
            // A degenerate range becomes a hard step at full.
            return threatLevel >= full ? 1 : 0;
        }
        double t = Math.max(0, Math.min(1, (threatLevel - start) / (full - start)));
        return t * t * (3 - 2 * t);
    }

    public static boolean roll(double threatLevel, double midpoint, double width, RandomGenerator random) {
        // nextDouble is below 1, and the comparison is strict, so a chance of 0 never fires.
        return random.nextDouble() < chance(threatLevel, midpoint, width);
    }
}
