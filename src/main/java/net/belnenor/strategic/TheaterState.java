/*
 * Records what one coalition has observed in one dimension: a logistics pool and a bounded list of
 * portal routes. The compact constructors replace nulls and bound the lists and timestamps, and
 * the codecs decode through them, so loaded data gets the same treatment. idFor derives a
 * repeatable id from the coalition and normalized dimension, and withLogistics is the copy used to
 * change the pool.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Route-discovery state for one coalition in one dimension: observed portal
 * routes and the dimension-pooled logistics.
 *
 * <p>{@link #idFor} derives a deterministic id from the coalition and the
 * dimension, encoded with explicit {@link StandardCharsets#UTF_8}.
 */
public record TheaterState(
        UUID id,
        UUID coalitionId,
        String dimension,
        LogisticsPool logistics,
        List<PortalRoute> routes,
        boolean discovered,
        long discoveredAt) {

    public static final int MAX_ROUTES = 64;

    /**
     * The constructor does not call idFor, so a caller that wants the derived id must pass idFor's
     * result. discovered is stored as given.
     */
    public TheaterState {
        if (id == null) {
            id = new UUID(0L, 0L);
        }
        if (coalitionId == null) {
            coalitionId = id;
        }
        dimension = StrategicCodecs.resourceId(dimension);
        if (logistics == null) {
            logistics = LogisticsPool.EMPTY;
        }
        routes = StrategicCodecs.boundedList(routes, MAX_ROUTES);
        discoveredAt = StrategicCodecs.nonNegative(discoveredAt);
    }

    /** An observed portal route between two positions. */
    public record PortalRoute(DimensionPos from, DimensionPos to, long discoveredAt) {
        /**
         * Null endpoints become an overworld position, so every route has two non-null ends.
         */
        public PortalRoute {
            if (from == null) {
                from = new DimensionPos("minecraft:overworld", 0L);
            }
            if (to == null) {
                to = new DimensionPos("minecraft:overworld", 0L);
            }
            discoveredAt = StrategicCodecs.nonNegative(discoveredAt);
        }

        private static final class CodecHolder {
            private static final Codec<PortalRoute> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    DimensionPos.codec().fieldOf("from").forGetter(PortalRoute::from),
                    DimensionPos.codec().fieldOf("to").forGetter(PortalRoute::to),
                    Codec.LONG.optionalFieldOf("discovered_at", 0L).forGetter(PortalRoute::discoveredAt)
            ).apply(instance, PortalRoute::new));
        }

        static Codec<PortalRoute> codec() {
            return CodecHolder.CODEC;
        }
    }

    /**
     * Builds a name-based UUID with UUID.nameUUIDFromBytes (an MD5-based version 3 id) from the
     * text coalition|dimension, so equal inputs always give the same id. The dimension first goes
     * through resourceId, the same step the constructor applies, so the id follows the stored
     * dimension text.
     */
    public static UUID idFor(UUID coalitionId, String dimension) {
        return UUID.nameUUIDFromBytes(
                (coalitionId + "|" + StrategicCodecs.resourceId(dimension)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a copy with only the pool replaced; a null next becomes LogisticsPool.EMPTY in the
     * constructor.
     */
    public TheaterState withLogistics(LogisticsPool next) {
        return new TheaterState(this.id, this.coalitionId, this.dimension, next, this.routes, this.discovered, this.discoveredAt);
    }

    private static final class CodecHolder {
        /**
         * A missing dimension decodes as minecraft:overworld, missing logistics as
         * LogisticsPool.EMPTY and a missing discovered flag as false. id and coalition must be
         * present.
         */
        private static final Codec<TheaterState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(TheaterState::id),
                UUIDUtil.STRING_CODEC.fieldOf("coalition").forGetter(TheaterState::coalitionId),
                Codec.STRING.optionalFieldOf("dimension", "minecraft:overworld").forGetter(TheaterState::dimension),
                LogisticsPool.codec().optionalFieldOf("logistics", LogisticsPool.EMPTY).forGetter(TheaterState::logistics),
                PortalRoute.codec().listOf().optionalFieldOf("routes", List.of()).forGetter(TheaterState::routes),
                Codec.BOOL.optionalFieldOf("discovered", false).forGetter(TheaterState::discovered),
                Codec.LONG.optionalFieldOf("discovered_at", 0L).forGetter(TheaterState::discoveredAt)
        ).apply(instance, TheaterState::new));
    }

    public static Codec<TheaterState> codec() {
        return CodecHolder.CODEC;
    }
}
