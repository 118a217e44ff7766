/*
 * Stores every tactic bandit in the overworld's data storage under one identifier, as a nested map
 * of bandit name, context key and tactic name to statistics. get returns the stored instance, or a
 * fresh one seeded by Priors when none exists yet. Callers change statistics through bandit and
 * must call markDirty afterwards, or the change is not written to disk.
 */
package net.belnenor.learning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved statistics of every tactic bandit in the world, keyed by bandit
 * name; each bandit maps context keys to per-tactic statistics.
 */
public final class LearningData extends SavedData {

    /**
     * All four fields are required when decoding, and they feed the TacticStats constructor in the
     * order prior mean, prior weight, trials, mean.
     */
    private static final Codec<TacticStats> STATS_CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.DOUBLE.fieldOf("prior_mean").forGetter(TacticStats::priorMean),
                    Codec.DOUBLE.fieldOf("prior_weight").forGetter(TacticStats::priorWeight),
                    Codec.LONG.fieldOf("trials").forGetter(TacticStats::trials),
                    Codec.DOUBLE.fieldOf("mean").forGetter(TacticStats::meanScore)
            ).apply(i, (priorMean, priorWeight, trials, mean) ->
                    new TacticStats(priorMean, priorWeight, trials, mean)));

    private static final Codec<TacticBandit> BANDIT_CODEC =
            Codec.unboundedMap(Codec.STRING,
                            Codec.unboundedMap(Codec.STRING, STATS_CODEC))
                    .xmap(map -> {
                        // Decoding rebuilds each context's tactic map inside a new HashMap in
                        // cells(), so later records can add tactics to a loaded bandit.
                        TacticBandit bandit = new TacticBandit();
                        map.forEach((ctx, tactics) -> bandit.cells()
                                .computeIfAbsent(ctx, k -> new HashMap<>()).putAll(tactics));
                        return bandit;
                    }, bandit -> {
                        Map<String, Map<String, TacticStats>> out = new HashMap<>();
                        // Encoding saves a copy of each context's tactic map rather than the live
                        // map.
                        bandit.cells().forEach((ctx, tactics) -> out.put(ctx,
                                Map.copyOf(tactics)));
                        return out;
                    });

    private static final Codec<LearningData> CODEC =
            Codec.unboundedMap(Codec.STRING, BANDIT_CODEC).xmap(map -> {
                LearningData data = new LearningData();
                // Data read from disk goes through this path and not through fresh, so Priors
                // never overwrite saved statistics.
                data.bandits.putAll(map);
                return data;
            }, data -> Map.copyOf(data.bandits));

    public static final SavedDataType<LearningData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("escalation", "learning"),
                    LearningData::fresh, CODEC, null);

    /** New data starts from the default priors (see Priors). */
    private static LearningData fresh() {
        LearningData data = new LearningData();
        Priors.apply(data);
        return data;
    }

    private final Map<String, TacticBandit> bandits = new HashMap<>();

    public static LearningData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public TacticBandit bandit(String key) {
        // An unknown key creates an empty bandit on first use. Asking for it does not mark the
        // data dirty.
        return bandits.computeIfAbsent(key, k -> new TacticBandit());
    }

    public void markDirty() {
        setDirty();
    }
}
