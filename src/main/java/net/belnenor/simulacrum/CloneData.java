package net.belnenor.simulacrum;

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
 * <h2>The Simulacrum's memory.</h2>
 *
 * <p>One persisted file, one table per player: how often the player
 * took each action from each combat state. Stored as counts, not a
 * network—the clone predicts with a weighted draw over these
 * counters, and the sandbox rollouts sample the same prediction.</p>
 */
public final class CloneData extends SavedData {
    /** Recency: counts decay slowly so the clone tracks the present. */
    private static final double RECENCY = 0.97;

    public static final class Table {
        public final Map<String, Double> counts = new HashMap<>();
        public long samples;

        /**
         * Encoding copies the map; decoding fills a fresh mutable HashMap so observe() can keep
         * updating it.
         */
        static final Codec<Table> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                    .fieldOf("counts").forGetter(t -> Map.copyOf(t.counts)),
                Codec.LONG.fieldOf("samples").forGetter(t -> t.samples))
            .apply(i, (counts, samples) -> {
                Table t = new Table();
                t.counts.putAll(counts);
                t.samples = samples;
                return t;
            }));
    }

    /**
     * Player UUIDs are stored as string keys.
     */
    private static final com.mojang.serialization.Codec<CloneData> CODEC =
        com.mojang.serialization.Codec.unboundedMap(
            net.minecraft.core.UUIDUtil.STRING_CODEC, Table.CODEC)
            .xmap(map -> { CloneData d = new CloneData(); d.tables.putAll(map); return d; },
                  d -> Map.copyOf(d.tables));

    public static final SavedDataType<CloneData> TYPE =
        new SavedDataType<>(Identifier.fromNamespaceAndPath("escalation", "clone"),
            CloneData::new, CODEC, null);

    public static CloneData get(MinecraftServer server) {
        // Held in the overworld's storage, so every dimension shares one table per player.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private final Map<UUID, Table> tables = new HashMap<>();

    public void observe(UUID player,
        String stateKey, PlayerClone.Action action) {
        Table table = tables.computeIfAbsent(
            player, id -> new Table());
        // Keys are "state>ACTION". The trailing ">" stops one state's prefix from matching a
        // different state.
        String prefix = stateKey + ">";
        // Decay this state's counts before adding the new observation.
        table.counts.replaceAll((k, v) ->
            k.startsWith(prefix) ? v * RECENCY : v);
        // Example: a count of 10 decays to 9.7, then the new action adds 1 to reach 10.7.
        table.counts.merge(prefix + action.name(), 1.0, Double::sum);
        // samples counts raw observations across all states and is never decayed.
        table.samples += 1;
        setDirty();
    }

    public PlayerClone snapshot(UUID player) {
        Table table = tables.get(player);
        if (table == null) {
            return new PlayerClone(Map.of(), 0);
        }
        // Copies the counts, so the clone stays fixed while learning continues. An unknown player
        // gets an empty clone that is not ready.
        return new PlayerClone(Map.copyOf(table.counts), table.samples);
    }
}
