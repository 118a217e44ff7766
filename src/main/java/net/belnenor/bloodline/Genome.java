package net.belnenor.bloodline;

import java.util.Collection;
import java.util.random.RandomGenerator;

import net.belnenor.mob.Personality;

/**
 * The heritable half of a hunter: ten behavioural loci, each a trait in [0, 1].
 *
 * <p>The creature carries its genome as an entity tag ({@value #TAG_PREFIX}),
 * and it is read back from that tag.
 */
public record Genome(double[] loci) {
    /**
     * Tag decoding requires exactly SIZE comma-separated values. Changing this count makes every
     * existing tag read as null.
     */
    public static final int SIZE = 10;

    public static final int AGGRESSION = 0;
    public static final int PATIENCE = 1;
    public static final int FLANK_WIDTH = 2;
    public static final int RETREAT = 3;
    public static final int FEINT = 4;
    public static final int COHESION = 5;
    public static final int EXPOSURE = 6;
    public static final int TIMING = 7;
    public static final int FOCUS = 8;
    public static final int CUNNING = 9;

    private static final String TAG_PREFIX = "escalation.genome:";

    public static Genome random(RandomGenerator rng) {
        double[] loci = new double[SIZE];
        for (int i = 0; i < SIZE; i++) loci[i] = rng.nextDouble();
        return new Genome(loci);
    }

    public double at(int locus) {
        // There is no range check: an index outside 0..9 throws.
        return loci[locus];
    }

    /** Aggression, patience and focus mapped from [0, 1] to [-1, 1]. */
    public Personality toPersonality() {
        // Example: 0.75 maps to 0.5, 0 maps to -1, and 1 maps to 1.
        return new Personality(
                (float) (loci[AGGRESSION] * 2 - 1),
                (float) (loci[PATIENCE] * 2 - 1),
                (float) (loci[FOCUS] * 2 - 1));
    }

    /** Gaussian mutation of every locus, clamped to [0, 1]. */
    public Genome mutate(RandomGenerator rng, double sigma) {
        // The record exposes its array directly, and record equality compares arrays by reference.
        // Cloning keeps this genome unchanged.
        double[] out = loci.clone();
        for (int i = 0; i < SIZE; i++) {
            out[i] = clamp(out[i] + rng.nextGaussian() * sigma);
        }
        return new Genome(out);
    }

    /** Uniform crossover: each locus from a fair coin's parent. */
    public Genome crossover(Genome other, RandomGenerator rng) {
        double[] out = new double[SIZE];
        for (int i = 0; i < SIZE; i++) {
            out[i] = rng.nextBoolean() ? loci[i] : other.loci[i];
        }
        return new Genome(out);
    }

    /** The entity tag that carries this genome. */
    public String encodeTag() {
        StringBuilder sb = new StringBuilder(TAG_PREFIX);
        for (int i = 0; i < SIZE; i++) {
            if (i > 0) sb.append(',');
            // Two-digit resolution is plenty and keeps the tag compact.
            sb.append((int) Math.round(loci[i] * 99));
        }
        return sb.toString();
    }

    /** Read the carried genome off an entity's tags; {@code null} if untagged or malformed. */
    public static Genome fromTags(Collection<String> tags) {
        for (String tag : tags) {
            if (!tag.startsWith(TAG_PREFIX)) continue;
            try {
                String[] parts = tag.substring(TAG_PREFIX.length()).split(",");
                // Only the first genome tag is read. A wrong value count, or a value that is not a
                // whole number, makes the result null without looking further.
                if (parts.length != SIZE) return null;
                double[] loci = new double[SIZE];
                for (int i = 0; i < SIZE; i++) {
                    // Out-of-range numbers such as 150 or -3 are clamped to 1 or 0.
                    loci[i] = clamp(Integer.parseInt(parts[i]) / 99.0);
                }
                return new Genome(loci);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
