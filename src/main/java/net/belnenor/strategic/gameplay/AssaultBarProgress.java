/*
 * Turns a ratio, clamped to 0..1 with a non-positive maximum giving 0, into a multiple of 1/182 so
 * tiny health changes leave progress unchanged.
 */
package net.belnenor.strategic.gameplay;

final class AssaultBarProgress {
    private static final int BOSS_BAR_PIXELS = 182;

    private AssaultBarProgress() {
    }

    static float quantize(double current, double maximum) {
        double ratio = maximum <= 0.0D
                ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, current / maximum));
        return Math.round((float) ratio * BOSS_BAR_PIXELS) / (float) BOSS_BAR_PIXELS;
    }
}
