/*
 * Keeps one ThreatState per player UUID as world saved data in the overworld's storage. The codec
 * converts between a UUID-keyed map of Entry records and the live map by copying the six fields
 * across in each direction. Optional fields have defaults, so an entry that holds only level and
 * death_debuff still loads. Callers get or create a state through state and call markDirty so that
 * the storage writes the change.
 */
package net.belnenor.threat;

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

public final class ThreatData extends SavedData {

    private record Entry(double level, double deathDebuff,
                         double historicalCapability, double skillCalibration, double skillConfidence,
                         Map<String, Double> theaterRatings) {
        /**
         * Missing optional fields load as historical capability 0.0, skill calibration 0.5, skill
         * confidence 0.0 and an empty theater-rating map.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("level").forGetter(Entry::level),
                Codec.DOUBLE.fieldOf("death_debuff").forGetter(Entry::deathDebuff),
                Codec.DOUBLE.optionalFieldOf("historical_capability", 0.0).forGetter(Entry::historicalCapability),
                Codec.DOUBLE.optionalFieldOf("skill_calibration", 0.5).forGetter(Entry::skillCalibration),
                Codec.DOUBLE.optionalFieldOf("skill_confidence", 0.0).forGetter(Entry::skillConfidence),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("theater_ratings", Map.<String, Double>of())
                        .forGetter(Entry::theaterRatings)
        ).apply(i, Entry::new));
    }

    /**
     * Player ids are stored as UUID strings; decoding builds a ThreatState from each Entry, and
     * encoding builds an Entry from each state.
     */
    private static final Codec<ThreatData> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Entry.CODEC)
            .xmap(map -> {
                ThreatData data = new ThreatData();
                map.forEach((id, e) -> data.states.put(id,
                        new ThreatState(e.level(), e.deathDebuff(), e.historicalCapability(),
                                e.skillCalibration(), e.skillConfidence(), e.theaterRatings())));
                return data;
            }, data -> {
                Map<UUID, Entry> map = new HashMap<>();
                data.states.forEach((id, s) -> map.put(id,
                        new Entry(s.level(), s.deathDebuff(), s.historicalCapability(),
                                s.skillCalibration(), s.skillConfidence(), s.theaterRatings())));
                return map;
            });

    public static final SavedDataType<ThreatData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "threat"),
            ThreatData::new,
            CODEC,
            null
    );

    /**
     * Shared by every caller of get; it is filled from disk through the codec and saved back from
     * it.
     */
    private final Map<UUID, ThreatState> states = new HashMap<>();

    public static ThreatData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public ThreatState state(UUID playerId) {
        // Creates and stores a default state on first access for a player without setting the
        // dirty flag, so an untouched new state is written only once something else marks the data
        // dirty.
        return states.computeIfAbsent(playerId, id -> new ThreatState());
    }

    public void markDirty() {
        setDirty();
    }
}
