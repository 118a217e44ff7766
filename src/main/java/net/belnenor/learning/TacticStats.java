package net.belnenor.learning;

/** Running mean of a tactic's scores, blended with a weighted prior. */
public final class TacticStats {
    private double priorMean;
    private double priorWeight;
    private long trials;
    private double meanScore;

    public TacticStats() {}

    public TacticStats(double priorMean, double priorWeight, long trials, double meanScore) {
        this.priorMean = priorMean;
        this.priorWeight = priorWeight;
        this.trials = trials;
        this.meanScore = meanScore;
    }

    public void record(double score) {
        trials++;
        // Incremental mean. It needs no stored sum.
        meanScore += (score - meanScore) / trials;
    }

    public double estimate() {
        double n = trials + priorWeight;
        // Only reachable with no trials and a prior weight of 0 or less.
        if (n <= 0) return 0.5;
        // Example: prior 0.75 weight 4, 2 trials averaging 0.25 gives (0.5 + 3) / 6 ≈ 0.583.
        return (meanScore * trials + priorMean * priorWeight) / n;
    }

    public long trials() { return trials; }
    public double priorMean() { return priorMean; }
    public double priorWeight() { return priorWeight; }

    public double meanScore() { return meanScore; }

    /** Scales the trial count down by {@code factor}, leaving the prior intact. */
    public void decay(double factor) {
        // Rounds the count, for example 3 trials at 0.5 become 2 and 1 trial at 0.995 stays 1. The
        // mean resets only when the count reaches 0.
        trials = Math.round(trials * factor);
        if (trials == 0) meanScore = 0;
    }
}
