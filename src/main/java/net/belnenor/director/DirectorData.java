/*
 * Keeps each player's director state with the world. A codec saves it as a map from player UUID to
 * an Entry of pressure, grace days and pending siege day. Loading rebuilds a DirectorState from
 * each Entry. Saving reads those three values back out of every state. Callers change states
 * obtained through state() and then call markDirty() so the change is written.
 */
package net.belnenor.director;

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
 * Per-player director state, saved with the world so pressure and grace
 * survive restarts.
 */
public final class DirectorData extends SavedData {

    private record Entry(double pressure, double grace, double pendingSiege) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("pressure").forGetter(Entry::pressure),
                Codec.DOUBLE.fieldOf("grace").forGetter(Entry::grace),
                // Optional so saves without a pending siege still load (-1 = none).
                Codec.DOUBLE.optionalFieldOf("pending_siege", -1.0).forGetter(Entry::pendingSiege)
        ).apply(i, Entry::new));
    }

    private static final Codec<DirectorData> CODEC = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC, Entry.CODEC
    ).xmap(map -> {
        DirectorData data = new DirectorData();
        map.forEach((id, e) -> {
            // The constructor takes only pressure and grace, so the pending siege is applied
            // afterwards.
            DirectorState restored = new DirectorState(e.pressure(), e.grace());
            restored.restorePendingSiege(e.pendingSiege());
            data.states.put(id, restored);
        });
        return data;
    }, data -> {
        Map<UUID, Entry> map = new HashMap<>();
        data.states.forEach((id, s) -> map.put(id,
                new Entry(s.pressure(), s.graceDaysLeft(), s.pendingSiegeDay())));
        return map;
    });

    /**
     * Saved under the escalation:director id with no data fixer type.
     */
    public static final SavedDataType<DirectorData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "director"),
            DirectorData::new, CODEC, null);

    private final Map<UUID, DirectorState> states = new HashMap<>();

    public static DirectorData get(MinecraftServer server) {
        // Stored in the overworld's data storage, so every dimension shares one instance;
        // computeIfAbsent builds an empty one when none is saved.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public DirectorState state(UUID playerId) {
        // A new player gets a default state on first access, and creating it does not mark the
        // data dirty.
        return states.computeIfAbsent(playerId, id -> new DirectorState());
    }

    public void markDirty() {
        setDirty();
    }
}
