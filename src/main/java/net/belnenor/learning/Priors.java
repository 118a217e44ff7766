/*
 * Seeds fresh learning data from a fixed table of prior rows. apply loads each row into the bandit
 * named by the mob's entity type id. These are the same keys EncounterTracker records under, and
 * the layered approach keys get no priors here.
 */
package net.belnenor.learning;

/**
 * Default priors loaded into fresh learning data: for a mob type, tactic
 * and context, a prior mean score and its weight, so a new bandit starts
 * near expected answers instead of exploring from scratch. Real data moves
 * the means from there.
 */
public final class Priors {

    private Priors() {
    }

    /**
     * The fields run day, armored, terrain, while EncounterContext takes terrain, day, armored, so
     * apply reorders them.
     */
    private record Entry(String bandit, String tactic, boolean day,
                         boolean armored, EncounterContext.Terrain terrain, double mean,
                         double weight) {
    }

    /**
     * Each row gives the bandit, the tactic, day, armored, terrain, the prior mean and the prior
     * weight.
     */
    private static final Entry[] DEFAULTS = {
            entry("minecraft:creeper", "stalk", false, true, EncounterContext.Terrain.OPEN, 0.72, 6),
            entry("minecraft:creeper", "stalk", false, false, EncounterContext.Terrain.OPEN, 0.68, 5),
            entry("minecraft:creeper", "stalk", false, true, EncounterContext.Terrain.CAVE, 0.75, 6),
            entry("minecraft:creeper", "rush", true, true, EncounterContext.Terrain.OPEN, 0.30, 4),

            entry("minecraft:zombie", "rush", false, false, EncounterContext.Terrain.OPEN, 0.66, 5),
            entry("minecraft:zombie", "stalk", false, true, EncounterContext.Terrain.OPEN, 0.62, 5),
            entry("minecraft:zombie", "stalk", false, true, EncounterContext.Terrain.CAVE, 0.66, 5),

            entry("minecraft:skeleton", "stalk", false, true, EncounterContext.Terrain.OPEN, 0.68, 6),
            entry("minecraft:skeleton", "stalk", false, false, EncounterContext.Terrain.OPEN, 0.60, 4),

            entry("minecraft:spider", "stalk", false, true, EncounterContext.Terrain.CAVE, 0.70, 5),
            entry("minecraft:spider", "rush", false, false, EncounterContext.Terrain.OPEN, 0.58, 4),
    };

    private static Entry entry(String bandit, String tactic, boolean day,
                               boolean armored,
                               EncounterContext.Terrain terrain, double mean, double weight) {
        return new Entry(bandit, tactic, day, armored, terrain, mean, weight);
    }

    public static void apply(LearningData data) {
        for (Entry e : DEFAULTS) {
            // The three-argument constructor fixes vertical to GROUND and mobility to false. The
            // first row therefore lands under the context key OPEN/night/armored/GROUND/steady.
            data.bandit(e.bandit()).loadPrior(e.tactic(),
                    new EncounterContext(e.terrain(), e.day(), e.armored()), e.mean(), e.weight());
        }
    }
}
