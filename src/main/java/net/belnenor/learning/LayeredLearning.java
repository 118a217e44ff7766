/*
 * Chooses and credits a tactic for one family of bandits by spreading the decision over several
 * bandits held in the same LearningData. The layers helper builds that stack for the commanding
 * player, adding the coalition layer only when the player belongs to one. select asks every layer
 * for an estimate, weights and sums them and returns the best option. record writes one score into
 * every layer that the same helper yields at that moment.
 */
package net.belnenor.learning;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.StrategicData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Approach learning over a stack of bandits (global, dimension, coalition,
 * player). Selection sums the weighted estimates of all layers, and
 * recording credits every layer.
 */
public final class LayeredLearning {

    private LayeredLearning() {
    }

    public static String select(MinecraftServer server, String family,
                                ServerPlayer commandedBy, List<String> options,
                                EncounterContext context, RandomGenerator random) {
        // The loop below starts from the first option as its fallback, so an empty library cannot
        // return anything meaningful and is rejected.
        if (options.isEmpty()) {
            throw new IllegalArgumentException("empty tactic library");
        }
        LearningData data = LearningData.get(server);
        List<Layer> layers = layers(server, family, commandedBy);
        String best = options.getFirst();
        double bestScore = Double.NEGATIVE_INFINITY;
        for (String option : options) {
            double score = 0;
            for (Layer layer : layers) {
                // Each layer's estimate is scaled by its weight. With layers at 0.15, 0.25 and
                // 0.60 giving estimates 0.4, 0.5 and 0.7, the sum is 0.06 + 0.125 + 0.42 = 0.605
                // before jitter.
                score += data.bandit(layer.key).estimateOf(option, context)
                        * layer.weight;
            }
            // Small random jitter breaks ties and adds a little exploration.
            score += random.nextDouble() * 0.035;
            // A strict comparison keeps the earlier option on an exact tie. Any finite score beats
            // the starting negative infinity, so the first option always sets a real best.
            if (score > bestScore) {
                bestScore = score;
                best = option;
            }
        }
        return best;
    }

    public static void record(MinecraftServer server, String family,
                              ServerPlayer commandedBy, String tactic,
                              EncounterContext context, double score) {
        LearningData data = LearningData.get(server);
        // Every layer receives the same unweighted score, and the weights apply only when
        // selecting.
        for (Layer layer : layers(server, family, commandedBy)) {
            data.bandit(layer.key).record(tactic, context, score);
        }
        // All layer bandits live in this one saved object, so a single dirty mark saves them all.
        data.markDirty();
    }

    private static List<Layer> layers(MinecraftServer server, String family,
                                      ServerPlayer commandedBy) {
        ArrayList<Layer> out = new ArrayList<>();
        out.add(new Layer(family + ":global", 0.15));
        out.add(new Layer(family + ":theater:"
                + commandedBy.level().dimension().identifier(), 0.25));
        CoalitionState coalition = StrategicData.get(server)
                .coalitionForMember(commandedBy.getUUID()).orElse(null);
        if (coalition != null) {
            out.add(new Layer(family + ":coalition:" + coalition.id(), 0.25));
        }
        // The weights always sum to 1.0, either 0.15 + 0.25 + 0.60 without a coalition or 0.15 +
        // 0.25 + 0.25 + 0.35 with one.
        out.add(new Layer(family + ":player:" + commandedBy.getUUID(),
                coalition == null ? 0.60 : 0.35));
        return out;
    }

    private record Layer(String key, double weight) {
    }
}
