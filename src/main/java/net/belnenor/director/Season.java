/*
 * Scales by a 28-day sine wave between 0.65 and 1.35; days below 0.90, centred on day 21 of each
 * cycle, count as regroup.
 */
package net.belnenor.director;

public final class Season {

    private static final double PERIOD_DAYS = 28.0;
    private static final double AMPLITUDE = 0.35;

    private Season() {}

    public static double factor(double day) {
        return 1.0 + AMPLITUDE * Math.sin(2.0 * Math.PI * day / PERIOD_DAYS);
    }

    public static boolean isRegroup(double day) {
        return factor(day) < 0.90;
    }
}
