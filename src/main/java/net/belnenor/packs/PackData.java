/*
 * Stores one Pack record per player UUID as saved data in the overworld's data storage, serialised
 * as a map from UUID strings to Pack fields. packFor creates a pack with a random name, zero
 * strength and defeats, and met false on first request. update replaces the record and marks the
 * data dirty so it gets saved.
 */
package net.belnenor.packs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player pack identity, saved with the overworld: each player's pack gets a random name the
 * first time it is asked for.
 */
public final class PackData extends SavedData {

    /**
     * failure defaults to none both through the four-argument constructor and when the saved field
     * is absent.
     */
    public record Pack(String name, double strength, int defeats, boolean met, String failure) {
        public Pack(String name, double strength, int defeats, boolean met) {
            this(name, strength, defeats, met, "none");
        }
        static final Codec<Pack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("name").forGetter(Pack::name),
                Codec.DOUBLE.fieldOf("strength").forGetter(Pack::strength),
                Codec.INT.fieldOf("defeats").forGetter(Pack::defeats),
                Codec.BOOL.fieldOf("met").forGetter(Pack::met),
                Codec.STRING.optionalFieldOf("failure", "none").forGetter(Pack::failure)
        ).apply(instance, Pack::new));
    }

    /**
     * Decoding fills a new instance from the map; encoding writes an immutable copy of the current
     * packs.
     */
    private static final Codec<PackData> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Pack.CODEC)
            .xmap(map -> {
                PackData data = new PackData();
                data.packs.putAll(map);
                return data;
            }, data -> Map.copyOf(data.packs));
    public static final SavedDataType<PackData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "packs"),
            PackData::new,
            CODEC,
            null
    );

    private final Map<UUID, Pack> packs = new HashMap<>();

    public static PackData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Creating a pack here does not mark the data dirty, so a newly created pack is only written
     * after a later setDirty, such as from update.
     */
    public Pack packFor(UUID playerId, RandomGenerator rng) {
        return packs.computeIfAbsent(playerId, id -> new Pack(PackNames.packName(rng), 0.0, 0, false));
    }

    public void update(UUID playerId, Pack pack) {
        packs.put(playerId, pack);
        setDirty();
    }
}
