package net.belnenor.bloodline;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent per-player breeding pools.
 *
 * <p>A pool is a bounded archive of scored genomes, keyed by player. Results
 * enter through {@link Bloodline}; new genomes are bred from the pool by
 * tournament selection, optional uniform crossover and Gaussian mutation.
 *
 * <p>The archive has fixed capacity: when full, the weakest entry (oldest
 * first on ties) is removed and the pool's generation advances.
 */
public final class BloodlineData extends SavedData {
    /**
     * record adds first and then evicts, so a pool holds at most 40 entries after each call.
     */
    private static final int CAPACITY = 40;
    private static final int TOURNAMENT = 3;
    private static final double MUTATION_SIGMA = 0.08;
    private static final double CROSSOVER_CHANCE = 0.25;
    /** Below this many archived results a pool samples random genomes. */
    private static final int MIN_POOL = 8;

    public record Entry(List<Double> loci, double fitness, long bornGen) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.listOf().fieldOf("loci").forGetter(Entry::loci),
                Codec.DOUBLE.fieldOf("fitness").forGetter(Entry::fitness),
                Codec.LONG.fieldOf("gen").forGetter(Entry::bornGen)
        ).apply(i, Entry::new));

        /**
         * A stored list that is shorter than SIZE leaves the missing loci at 0. Extra values are
         * ignored.
         */
        Genome genome() {
            double[] out = new double[Genome.SIZE];
            for (int k = 0; k < Genome.SIZE && k < loci.size(); k++) {
                out[k] = loci.get(k);
            }
            return new Genome(out);
        }

        static Entry of(Genome genome, double fitness, long gen) {
            List<Double> loci = new java.util.ArrayList<>(Genome.SIZE);
            for (double v : genome.loci()) loci.add(v);
            return new Entry(List.copyOf(loci), fitness, gen);
        }
    }

    public static final class Pool {
        public final List<Entry> entries = new java.util.ArrayList<>();
        public long generation;

        static final Codec<Pool> CODEC = RecordCodecBuilder.create(i -> i.group(
                Entry.CODEC.listOf().fieldOf("entries").forGetter(p -> List.copyOf(p.entries)),
                Codec.LONG.fieldOf("generation").forGetter(p -> p.generation)
        ).apply(i, (entries, gen) -> {
            Pool p = new Pool();
            p.entries.addAll(entries);
            p.generation = gen;
            return p;
        }));
    }

    private static final Codec<BloodlineData> CODEC = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC, Pool.CODEC
    ).xmap(map -> {
        BloodlineData d = new BloodlineData();
        d.pools.putAll(map);
        return d;
    }, d -> Map.copyOf(d.pools));

    public static final SavedDataType<BloodlineData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "bloodline"),
            BloodlineData::new,
            CODEC,
            null
    );

    private final Map<UUID, Pool> pools = new HashMap<>();

    public static BloodlineData get(MinecraftServer server) {
        // Pools live in the overworld's storage, so the whole server shares one set.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * A new hunter's genome for this player: a child of the pool, or a fresh
     * random genome until the pool has enough results to breed from.
     */
    public Genome sample(UUID playerId, RandomGenerator rng) {
        // This creates an empty pool as a side effect without marking the data dirty. Such a pool
        // is written out only with a later save.
        Pool pool = pools.computeIfAbsent(playerId, k -> new Pool());
        // With 0 to 7 entries the result is a fresh random genome, so the archive alone fills the
        // first 8 slots.
        if (pool.entries.size() < MIN_POOL) return Genome.random(rng);
        Genome parent = tournament(pool, rng);
        Genome child = rng.nextDouble() < CROSSOVER_CHANCE
                ? parent.crossover(tournament(pool, rng), rng)
                : parent;
        return child.mutate(rng, MUTATION_SIGMA);
    }

    /** Archive a measured lifetime; at capacity the weakest is replaced. */
    public void record(UUID playerId, Genome genome, double fitness) {
        Pool pool = pools.computeIfAbsent(playerId, k -> new Pool());
        // bornGen is the pool's generation at the moment of recording.
        pool.entries.add(Entry.of(genome, Math.max(0, Math.min(1, fitness)),
                pool.generation));
        if (pool.entries.size() > CAPACITY) {
            // Ties on fitness evict the lowest bornGen, meaning the oldest. A new entry strictly
            // weaker than all others is evicted at once, but the generation still advances.
            pool.entries.stream()
                    .min(Comparator.comparingDouble(Entry::fitness)
                            .thenComparing(Entry::bornGen))
                    .ifPresent(pool.entries::remove);
            // The generation counts evictions, not records.
            pool.generation++;
        }
        setDirty();
    }

    /** Mean fitness of the player's pool, or 0 when it is absent or empty. */
    public double poolFitness(UUID playerId) {
        Pool pool = pools.get(playerId);
        if (pool == null || pool.entries.isEmpty()) return 0;
        return pool.entries.stream().mapToDouble(Entry::fitness).average().orElse(0);
    }

    /** How many entries the player's pool has evicted at capacity. */
    public long generationOf(UUID playerId) {
        Pool pool = pools.get(playerId);
        return pool == null ? 0 : pool.generation;
    }

    /** A copy of the player's pool entries, as stored. */
    public java.util.List<Entry> snapshot(UUID playerId) {
        Pool pool = pools.get(playerId);
        return pool == null ? List.of() : List.copyOf(pool.entries);
    }

    private static Genome tournament(Pool pool, RandomGenerator rng) {
        Entry best = null;
        for (int i = 0; i < TOURNAMENT; i++) {
            // Draws are made with replacement, so one entry can fill every slot. sample calls this
            // only with 8 or more entries, so the list is never empty.
            Entry candidate = pool.entries.get(rng.nextInt(pool.entries.size()));
            // Strictly greater is required, so ties keep the earlier draw.
            if (best == null || candidate.fitness() > best.fitness()) best = candidate;
        }
        return best.genome();
    }
}
