package net.belnenor.simulacrum;

import java.util.Map;
import java.util.random.RandomGenerator;

/**
 * <h2>The Player Simulacrum — a model of how <em>you</em> fight.</h2>
 *
 * <p>A sparse table keyed by a coarse <em>combat state</em> (health band,
 * threat count clamped at three, nearest-threat distance band, base
 * proximity, shield readiness) counting how often the player took each
 * {@link Action}. Those counts are the habit; predictions are a weighted
 * draw over them.</p>
 */
public record PlayerClone(Map<String, Double> counts, long samples) {

    /** The action vocabulary: what a player can plausibly do in this game. */
    public enum Action {
        HOLD, MELEE, RANGED, SHIELD, RETREAT, KITE, PILLAR, WATER, HEAL,
        JUMP, GLIDE, FLY
    }

    /** How many observed actions before the clone counts as ready. */
    public static final long READY_SAMPLES = 250;

    /**
     * The 250 samples are totalled over all states, so a given state may still have few counts.
     */
    public boolean ready() { return samples >= READY_SAMPLES; }

    /**
     * The state key. {@code threats} clamps at three.
     */
    public static String stateKey(int healthBucket, int threats,
            int rangeBucket, boolean atBase, boolean hasShield) {
        // Example: band 2, five threats, range band 1, at base, with shield gives "h2t3d1bs".
        return "h" + healthBucket + "t" + Math.min(3, threats)
            + "d" + rangeBucket + (atBase ? "b" : "o") + (hasShield ? "s" : "n");
    }

    /**
     * A weighted draw over what the player does here, smoothed by a flat
     * prior so the very first prediction isn't a hard lock.
     */
    public Action predict(String stateKey, RandomGenerator rng) {
        Action[] actions = Action.values();
        double[] weights = new double[actions.length];
        double total = 0;
        String prefix = stateKey + ">";
        for (int i = 0; i < actions.length; i++) {
            Double c = counts.get(prefix + actions[i].name());
            // The 0.3 prior on each of the 12 actions makes an unseen state a uniform draw over a
            // total of 3.6.
            weights[i] = (c == null ? 0 : c) + 0.3;
            total += weights[i];
        }
        double roll = rng.nextDouble() * total;
        for (int i = 0; i < actions.length; i++) {
            roll -= weights[i];
            if (roll <= 0) return actions[i];
        }
        // Reached only if rounding leaves the roll just above zero after the last weight.
        return Action.HOLD;
    }
}
