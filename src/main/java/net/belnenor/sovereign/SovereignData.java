/*
 * Keeps one Mind per player UUID in a map stored with the overworld's saved data, which the outer
 * codec reads and writes as a string-keyed map of Mind records. Callers get the shared instance
 * with get, reach or lazily create a Mind with mind, change its maps directly, then call markDirty
 * so the change is written; mind itself never marks dirty.
 */
package net.belnenor.sovereign;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persisted per-player mind models, keyed by player id.
 */
public final class SovereignData extends SavedData {
    /** A mind model: scalars (beliefs+meta), long marks, and string labels. */
    public static final class Mind {
        public final Map<String, Double> scalars = new HashMap<>();
        public final Map<String, Long> marks = new HashMap<>();
        public final Map<String, String> labels = new HashMap<>();

        /**
         * Labels is optional and defaults to an empty map, so saves written without a labels field
         * still decode; scalars and marks are required.
         */
        static final Codec<Mind> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).fieldOf("scalars").forGetter(m -> Map.copyOf(m.scalars)),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("marks").forGetter(m -> Map.copyOf(m.marks)),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("labels", Map.of())
                        .forGetter(m -> Map.copyOf(m.labels))
        ).apply(i, (sc, mk, lb) -> {
            Mind m = new Mind();
            m.scalars.putAll(sc);
            m.marks.putAll(mk);
            m.labels.putAll(lb);
            return m;
        }));

        /**
         * An absent key returns the caller's default without storing it, so reads never add
         * entries.
         */
        public double get(String k, double def) { return scalars.getOrDefault(k, def); }
        public long mark(String k, long def) { return marks.getOrDefault(k, def); }

        /**
         * Incrementally observed belief in [0,1] with confidence = n / (n+4).
         */
        public void observe(String belief, double sample01) {
            // Keeps a running mean under b_<belief>_mean and b_<belief>_n. The 0.5 prior has
            // weight zero, so the first sample replaces it: n=0 with sample 1 gives mean
            // (0.5*0+1)/1 = 1.0 and n=1.
            double n = get("b_" + belief + "_n", 0);
            double mean = get("b_" + belief + "_mean", 0.5);
            mean = (mean * n + sample01) / (n + 1.0);
            scalars.put("b_" + belief + "_mean", mean);
            scalars.put("b_" + belief + "_n", n + 1.0);
        }

        public double belief(String belief) { return get("b_" + belief + "_mean", 0.5); }
        /**
         * Confidence grows from 0 with the sample count and never reaches 1: one sample gives 0.2,
         * four give 0.5, twelve give 0.75.
         */
        public double confidence(String belief) {
            double n = get("b_" + belief + "_n", 0);
            return n / (n + 4.0);
        }
    }

    private static final Codec<SovereignData> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Mind.CODEC)
                    .xmap(map -> {
                        SovereignData d = new SovereignData();
                        d.minds.putAll(map);
                        return d;
                    }, d -> Map.copyOf(d.minds));

    public static final SavedDataType<SovereignData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "sovereign"),
            SovereignData::new, CODEC, null);

    private final Map<UUID, Mind> minds = new HashMap<>();

    public static SovereignData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Mind mind(UUID player) {
        return minds.computeIfAbsent(player, u -> new Mind());
    }

    public void markDirty() {
        setDirty();
    }
}
