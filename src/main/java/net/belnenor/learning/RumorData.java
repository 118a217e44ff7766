/*
 * Persists carried runner deliveries keyed by runner UUID in overworld saved data, so the
 * in-memory copy kept by Rumors can be rebuilt from snapshot after a restart. Changes go through
 * put and remove, which flag the data for saving.
 */
package net.belnenor.learning;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The carried, not-yet-applied runner lessons of {@link Rumors}, keyed by runner UUID, saved so
 * they survive a server restart.
 */
public final class RumorData extends SavedData {

    private static final Codec<RumorData> CODEC =
            Codec.unboundedMap(
                            UUIDUtil.STRING_CODEC, Rumors.Delivery.CODEC)
                    .xmap(map -> { RumorData data = new RumorData(); data.deliveries.putAll(map); return data; },
                            data -> Map.copyOf(data.deliveries));

    public static final SavedDataType<RumorData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("escalation", "rumors"),
                    RumorData::new, CODEC, null);

    private final Map<UUID, Rumors.Delivery> deliveries = new HashMap<>();

    public static RumorData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the stored map without going through
     * put or remove.
     */
    Map<UUID, Rumors.Delivery> snapshot() { return Map.copyOf(deliveries); }

    void put(UUID runner, Rumors.Delivery delivery) {
        deliveries.put(runner, delivery);
        setDirty();
    }

    void remove(UUID runner) {
        // Marks dirty only when an entry was actually removed, so removing an unknown runner
        // triggers no save.
        if (deliveries.remove(runner) != null) setDirty();
    }
}
