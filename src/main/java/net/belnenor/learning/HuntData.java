package net.belnenor.learning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player hunt memory plus world-wide anomaly and blood moon state,
 * stored in the overworld's data storage and keyed by player UUID.
 */
public final class HuntData extends SavedData {

    /**
     * Getters copy each collection, so encoding works on a snapshot. All three fields are required
     * at the top level.
     */
    private static final Codec<HuntData> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.unboundedMap(UUIDUtil.STRING_CODEC, Hunt.CODEC)
                            .fieldOf("hunts").forGetter(d -> Map.copyOf(d.hunts)),
                    Codec.STRING.listOf().fieldOf("anomalies")
                            .forGetter(d -> List.copyOf(d.firedAnomalies)),
                    Codec.DOUBLE.fieldOf("last_blood_moon")
                            .forGetter(d -> d.lastBloodMoonDay)
            ).apply(i, (hunts, anomalies, bloodMoon) -> {
                HuntData d = new HuntData();
                d.hunts.putAll(hunts);
                d.firedAnomalies.addAll(anomalies);
                d.lastBloodMoonDay = bloodMoon;
                return d;
            }));

    /**
     * Stored under "escalation:hunt". Absent data starts as an empty HuntData.
     */
    public static final SavedDataType<HuntData> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("escalation", "hunt"),
                    HuntData::new, CODEC, null);

    /** One player's hunt record. */
    public static final class Hunt {
        /** Per hour-of-day values, 24 slots. */
        public final double[] hours = new double[24];
        /** Values keyed by sequence name. */
        public final Map<String, Double> seq = new HashMap<>();
        /** Counters keyed by trap name. */
        public final Map<String, Integer> traps = new HashMap<>();
        /** Game day of the last probe; -100 means never. */
        public double lastProbeDay = -100.0;
        /** Intel bonus, clamped to [-2, 2] when loaded. */
        public int intelBonus;
        /** Game time of the last nemesis cry; Long.MIN_VALUE means never. */
        public long lastNemesisCry = Long.MIN_VALUE;
        /** Game time of the last nemesis kill; Long.MIN_VALUE means never. */
        public long lastNemesisKill = Long.MIN_VALUE;
        /** Base position packed into a long; Long.MIN_VALUE means no base seen yet. */
        public long basePos = Long.MIN_VALUE;

        /**
         * Hours are written as a list of all 24 slots. intel_bonus and both nemesis times may be
         * missing and then take their defaults. last_probe and base are required, so a record
         * without them fails to decode.
         */
        static final Codec<Hunt> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.listOf().fieldOf("hours").forGetter(h -> {
                    List<Double> out = new ArrayList<>(24);
                    for (double d : h.hours) {
                        out.add(d);
                    }
                    return out;
                }),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).fieldOf("seq")
                        .forGetter(h -> Map.copyOf(h.seq)),
                Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("traps")
                        .forGetter(h -> Map.copyOf(h.traps)),
                Codec.DOUBLE.fieldOf("last_probe").forGetter(h -> h.lastProbeDay),
                Codec.INT.optionalFieldOf("intel_bonus", 0)
                        .forGetter(h -> h.intelBonus),
                Codec.LONG.optionalFieldOf("last_nemesis_cry", Long.MIN_VALUE)
                        .forGetter(h -> h.lastNemesisCry),
                Codec.LONG.optionalFieldOf("last_nemesis_kill", Long.MIN_VALUE)
                        .forGetter(h -> h.lastNemesisKill),
                Codec.LONG.fieldOf("base").forGetter(h -> h.basePos)
        ).apply(i, (hours, seq, traps, probe, intelBonus, lastCry, lastKill, base) -> {
            Hunt h = new Hunt();
            // Entries beyond 24 are dropped, and missing ones stay 0.
            for (int k = 0; k < Math.min(24, hours.size()); k++) {
                h.hours[k] = hours.get(k);
            }
            h.seq.putAll(seq);
            h.traps.putAll(traps);
            h.lastProbeDay = probe;
            // Out-of-range values are clamped, for example 5 loads as 2 and -7 as -2.
            h.intelBonus = Math.max(-2, Math.min(2, intelBonus));
            h.lastNemesisCry = lastCry;
            h.lastNemesisKill = lastKill;
            h.basePos = base;
            return h;
        }));
    }

    private final Map<UUID, Hunt> hunts = new HashMap<>();
    private final Set<String> firedAnomalies = new HashSet<>();

    /** Game day of the last blood moon; -100 means never. */
    public double lastBloodMoonDay = -100.0;

    public static HuntData get(MinecraftServer server) {
        // Loaded or created once per overworld data storage. Later calls return the same instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Creating a missing record does not mark the data dirty. Callers who mutate it must call
     * markDirty().
     */
    public Hunt hunt(UUID playerId) {
        return hunts.computeIfAbsent(playerId, id -> new Hunt());
    }

    /** First-claim gate for an anomaly id: true only the first time the id is claimed. */
    public boolean claimAnomaly(String id) {
        // Set.add returns false for a duplicate id, so only the first claim marks the data dirty.
        boolean fresh = firedAnomalies.add(id);
        if (fresh) {
            setDirty();
        }
        return fresh;
    }

    public boolean anomalyFired(String id) {
        return firedAnomalies.contains(id);
    }

    /** Call after mutating a Hunt obtained from this data. */
    public void markDirty() {
        setDirty();
    }
}
