package net.belnenor.sovereign;

import java.util.Random;
import java.util.UUID;

import net.belnenor.warbrain.Playbook;
import net.minecraft.server.MinecraftServer;

/**
 * The campaign forge: a small online evolution strategy per play and
 * player. Each play keeps a champion and a challenger parameter vector;
 * a fraction of encounters trial the challenger, and it is promoted only
 * when its mean score beats the champion's by a margin.
 */
public final class Forge {

    private Forge() {
    }

    private static final double CHALLENGER_RATE = 0.30;
    private static final int PROMOTE_TRIALS = 3;

    /** Returns the champion, or the challenger on a trial; null if the play has no defaults. */
    public static double[] paramsFor(MinecraftServer server, UUID playerId, String playId) {
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(playerId);
        // The champion falls back to the play's Playbook default. A null here means the play has
        // no defaults.
        double[] champion = read(mind, playId, "c", Playbook.DEFAULTS.get(playId));
        if (champion == null) {
            return null; // not a graduated play
        }
        // A challenger is created the first time the play is asked for.
        if (mind.scalars.get(key(playId, "x", 0)) == null) {
            spawnChallenger(server, mind, playId, champion);
            data.markDirty();
        }
        // Seeded by play and game time, so calls on the same tick make the same trial decision.
        // About 30% of ticks trial the challenger.
        boolean trial = new Random(playId.hashCode()
                ^ server.overworld().getGameTime()).nextDouble() < CHALLENGER_RATE;
        // Stored so recordOutcome credits the side that was handed out. A later paramsFor call for
        // the same play overwrites it.
        mind.scalars.put(key(playId, "mode", 0), trial ? 1.0 : 0.0);
        return trial ? read(mind, playId, "x", champion) : champion;
    }

    /**
     * Folds an encounter score into the running mean of the side that was
     * played, then promotes or respawns the challenger as needed.
     */
    public static void recordOutcome(MinecraftServer server, UUID playerId, String playId,
                                     double[] params, double score) {
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(playerId);
        boolean trial = mind.get(key(playId, "mode", 0), 0) > 0.5;
        String side = trial ? "x" : "c";
        // Running mean. With n = 0 the 0.3 prior drops out: (0.3·0 + s)/1 = s.
        double n = mind.get(playId + "_" + side + "_n", 0);
        double mean = mind.get(playId + "_" + side + "_score", 0.3);
        mind.scalars.put(playId + "_" + side + "_score", (mean * n + score) / (n + 1));
        mind.scalars.put(playId + "_" + side + "_n", n + 1);
        // Promote with margin after 3 trials.
        double xn = mind.get(playId + "_x_n", 0);
        // Example: challenger 0.42 against champion 0.36 is promoted after 3 trials. The new
        // champion keeps the challenger's mean but restarts at count 1.
        if (xn >= 3 && mind.get(playId + "_x_score", 0) > mind.get(playId + "_c_score", 0.3) + 0.05) {
            double[] challenger = read(mind, playId, "x", null);
            if (challenger != null) {
                write(mind, playId, "c", challenger);
                mind.scalars.put(playId + "_c_score", mind.get(playId + "_x_score", 0.3));
                mind.scalars.put(playId + "_c_n", 1.0);
                spawnChallenger(server, mind, playId, challenger);
            }
        } else if (xn >= 5) {
            // Challenger failed to win after five trials: mutate again from the champion.
            spawnChallenger(server, mind, playId, read(mind, playId, "c", Playbook.DEFAULTS.get(playId)));
        }
        data.markDirty();
    }

    /**
     * Mutates each parameter of the base vector multiplicatively by a
     * Gaussian factor scaled by the mind's sigma, floored at 0.5.
     */
    private static void spawnChallenger(MinecraftServer server, SovereignData.Mind mind,
                                        String playId, double[] base) {
        if (base == null) {
            return;
        }
        double sigma = mind.get("meta_sigma", 0.15);
        Random rng = new Random(server.overworld().getGameTime() ^ playId.hashCode());
        double[] mutant = base.clone();
        for (int i = 0; i < mutant.length; i++) {
            // Example: sigma 0.15 and a draw of -4 give 1.0 × 0.4, which is floored to 0.5.
            mutant[i] = Math.max(0.5, mutant[i] * (1.0 + rng.nextGaussian() * sigma));
        }
        write(mind, playId, "x", mutant);
        mind.scalars.put(playId + "_x_n", 0.0);
        mind.scalars.put(playId + "_x_score", 0.0);
    }

    private static double[] read(SovereignData.Mind mind, String playId, String side, double[] fallback) {
        Double firstParam = mind.scalars.get(key(playId, side, 0));
        if (firstParam == null) {
            return fallback;
        }
        // Vectors always hold 4 parameters. Missing entries take the fallback's value, or 1.0 when
        // there is none.
        double[] out = new double[4];
        for (int i = 0; i < out.length; i++) {
            out[i] = mind.get(key(playId, side, i), fallback == null ? 1.0 : fallback[i]);
        }
        return out;
    }

    private static void write(SovereignData.Mind mind, String playId, String side, double[] params) {
        for (int i = 0; i < 4; i++) {
            mind.scalars.put(key(playId, side, i), params[i]);
        }
    }

    private static String key(String playId, String side, int i) {
        return playId + "_" + side + "_p" + i;
    }
}
