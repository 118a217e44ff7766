/*
 * Rolls three personality axes centred on zero and turns each into a positive multiplicative
 * weight; elites get a wider spread than ordinary mobs.
 */
package net.belnenor.mob;

import java.util.random.RandomGenerator;

/**
 * Rolled behavioural characteristics. Values are deviations around neutral, not labels.
 */
public record Personality(float boldness, float patience, float focus) {
    public static final Personality NEUTRAL = new Personality(0f, 0f, 0f);

    public static Personality roll(RandomGenerator random, boolean elite) {
        float spread = elite ? 1.0f : 0.6f;
        return new Personality(axis(random, spread), axis(random, spread), axis(random, spread));
    }

    /** Converts a deviation to a positive weight. */
    public double weightFor(double axisValue, double strength) {
        // The exponential form keeps weights positive. With strength 0.8, axis 0 gives 1, axis 1
        // gives 1.8 and axis -0.6 gives about 0.70.
        return Math.pow(1.0 + strength, axisValue);
    }

    public double boldWeight() { return weightFor(boldness, 0.8); }
    public double patientWeight() { return weightFor(patience, 0.8); }
    public double focusWeight() { return weightFor(focus, 0.8); }

    private static float axis(RandomGenerator random, float spread) {
        // A sum of two uniforms minus one is triangular on (-1, 1) with its peak at 0, so most
        // rolls stay near neutral.
        return (float) ((random.nextDouble() + random.nextDouble() - 1.0) * spread);
    }
}
