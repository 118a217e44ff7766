/*
 * Keeps score statistics per encounter context key and then per tactic name, and picks tactics by
 * upper confidence bound. record feeds clamped outcome scores in, select reads them back with an
 * exploration bonus, and loadPrior and decayAll reshape the stored evidence.
 */
package net.belnenor.learning;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

/** Contextual UCB1 bandit with epsilon exploration; unseen tactics start at a neutral prior. */
public final class TacticBandit {
    private static final double C = 0.9;
    private static final double EPSILON = 0.08; // chance of picking a random tactic

    private final Map<String, Map<String, TacticStats>> cells = new HashMap<>();

    public String select(List<String> tactics, EncounterContext context, RandomGenerator random) {
        if (tactics.isEmpty()) throw new IllegalArgumentException("empty tactic library");
        // About 8% of calls skip scoring and return a uniformly random tactic.
        if (random.nextDouble() < EPSILON) return tactics.get(random.nextInt(tactics.size()));
        Map<String, TacticStats> cell = cells.computeIfAbsent(context.key(), k -> new HashMap<>());
        // Starting at 1 keeps the log at or above 0. With no trials anywhere the bonus is 0, so
        // the estimates alone decide.
        long total = 1;
        for (String tactic : tactics) total += stats(cell, tactic).trials();
        String best = tactics.get(0);
        double bestScore = Double.NEGATIVE_INFINITY;
        double logTotal = Math.log(total);
        for (String tactic : tactics) {
            TacticStats s = stats(cell, tactic);
            // Prior weight counts as evidence here. Example: A with estimate 0.7, 10 trials and
            // weight 2, and B at 0.5 with 0 trials and weight 2, give total 11 and ln 11 ≈ 2.40.
            // The scores are 0.7 + 0.9·√(2.40/13) ≈ 1.09 and 0.5 + 0.9·√(2.40/3) ≈ 1.30, so B
            // wins.
            double ucb = s.estimate() + C * Math.sqrt(logTotal / (s.trials() + s.priorWeight() + 1.0));
            ucb += random.nextDouble() * 1e-6; // random tie-breaker
            if (ucb > bestScore) {
                bestScore = ucb;
                best = tactic;
            }
        }
        return best;
    }

    public double estimateOf(String tactic, EncounterContext context) {
        Map<String, TacticStats> cell = cells.get(context.key());
        // Reads without creating entries and returns the neutral 0.5 for an unseen context or
        // tactic.
        if (cell == null) return 0.5;
        TacticStats s = cell.get(tactic);
        return s == null ? 0.5 : s.estimate();
    }

    public void record(String tactic, EncounterContext context, double score) {
        // Scores are clamped into 0 to 1 before averaging.
        stats(cells.computeIfAbsent(context.key(), k -> new HashMap<>()), tactic).record(Math.max(0.0, Math.min(1.0, score)));
    }

    public void decayAll(double factor) {
        cells.values().forEach(cell -> cell.values().forEach(s -> s.decay(factor)));
    }

    public void loadPrior(String tactic, EncounterContext context, double priorMean, double priorWeight) {
        // Replaces any existing stats for the tactic, discarding the trials already recorded in
        // that context.
        cells.computeIfAbsent(context.key(), k -> new HashMap<>())
                .put(tactic, new TacticStats(priorMean, priorWeight, 0, 0));
    }

    public Map<String, Map<String, TacticStats>> cells() { return cells; }

    private static TacticStats stats(Map<String, TacticStats> cell, String tactic) {
        // Unseen tactics get mean 0.5 with weight 2, and select stores these defaults as it
        // scores.
        return cell.computeIfAbsent(tactic, k -> new TacticStats(0.5, 2.0, 0, 0));
    }
}
