/*
 * Persists each player's plan State in one map keyed by player UUID, stored in the overworld's
 * saved data. get fetches or creates that store. The codec turns the map to and from a
 * string-keyed map for saving. Callers read with snapshot, which returns an immutable copy, and
 * write back with replace, which swaps the whole map and marks the data dirty only when the
 * contents differ.
 */
package net.belnenor.general;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The general's per-player plan state, persisted in the overworld savedata
 * and keyed by player UUID.
 */
public final class GeneralData extends SavedData {

    /**
     * One player's stored plan: operator ids, goal, current step index,
     * scheduling times, executed steps and goal progress.
     */
    public record State(List<String> operators,
                        Optional<String> goal,
                        Optional<String> context,
                        int index,
                        long nextAt,
                        long night,
                        List<String> executed,
                        double progress) {
        /**
         * Every field is optional on read, so a saved entry missing keys still decodes: empty
         * lists, empty goal and context, index 0, next_at and night -1, and progress 0.0.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("operators", List.of()).forGetter(State::operators),
                Codec.STRING.optionalFieldOf("goal").forGetter(State::goal),
                Codec.STRING.optionalFieldOf("context").forGetter(State::context),
                Codec.INT.optionalFieldOf("index", 0).forGetter(State::index),
                Codec.LONG.optionalFieldOf("next_at", -1L).forGetter(State::nextAt),
                Codec.LONG.optionalFieldOf("night", -1L).forGetter(State::night),
                Codec.STRING.listOf().optionalFieldOf("executed", List.of()).forGetter(State::executed),
                Codec.DOUBLE.optionalFieldOf("progress", 0.0).forGetter(State::progress))
                .apply(i, State::new));

        /**
         * Both lists are copied into unmodifiable lists, so a State cannot change after
         * construction and equality between States stays stable for replace.
         */
        public State {
            operators = List.copyOf(operators);
            executed = List.copyOf(executed);
        }
    }

    /**
     * Encodes the whole store as one map with UUIDs written as strings. Decoding builds a fresh
     * GeneralData and fills its map, and encoding hands over an immutable copy.
     */
    private static final Codec<GeneralData> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, State.CODEC)
            .xmap(map -> {
                GeneralData data = new GeneralData();
                data.states.putAll(map);
                return data;
            }, data -> Map.copyOf(data.states));

    /**
     * Saved under the id escalation:general. GeneralData::new supplies an empty store when nothing
     * has been saved yet.
     */
    public static final SavedDataType<GeneralData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "general"),
            GeneralData::new,
            CODEC,
            null);

    /**
     * Changed only when decoding fills it and by replace.
     */
    private final Map<UUID, State> states = new HashMap<>();

    /**
     * Always reads the overworld's storage, so players in every dimension share this one store.
     * computeIfAbsent creates an empty instance on first use.
     */
    public static GeneralData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Callers change their own copy and pass it back through replace, rather than editing the live
     * map.
     */
    Map<UUID, State> snapshot() {
        return Map.copyOf(states);
    }

    void replace(Map<UUID, State> replacement) {
        // If nothing changed, setDirty is skipped so the data is not saved again needlessly.
        // Record equality compares every State field.
        if (states.equals(replacement)) {
            return;
        }
        // Clearing first drops players that are missing from the replacement, not just overwriting
        // the ones present.
        states.clear();
        states.putAll(replacement);
        setDirty();
    }
}
