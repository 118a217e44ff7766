/*
 * Keys front data by coalition, dimension and a 256×256-block cell, built from a block position by
 * floor-shifting its x and z.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record FrontCellKey(UUID coalitionId, String dimension, int cellX, int cellZ) {
    public static final int CELL_SHIFT = 8;
    /**
     * Each cell spans 1 << 8 = 256 blocks on x and z.
     */
    public static final int CELL_SIZE = 1 << CELL_SHIFT;

    public FrontCellKey {
        coalitionId = coalitionId == null ? new UUID(0L, 0L) : coalitionId;
        dimension = StrategicCodecs.resourceId(dimension);
    }

    public static Codec<FrontCellKey> codec() { return CodecHolder.CODEC; }

    public static FrontCellKey of(UUID coalitionId, String dimension, BlockPos position) {
        // An arithmetic shift floors toward negative infinity, so x −300 maps to cell −2 and x 300
        // to cell 1. This keeps cells the same width on both sides of zero.
        return new FrontCellKey(coalitionId, dimension, position.getX() >> CELL_SHIFT, position.getZ() >> CELL_SHIFT);
    }

    public static FrontCellKey of(UUID coalitionId, ResourceKey<Level> dimension, BlockPos position) {
        return of(coalitionId, dimension.identifier().toString(), position);
    }

    private static final class CodecHolder {
        /**
         * Only coalition is required; dimension defaults to the overworld and the coordinates to
         * 0.
         */
        private static final Codec<FrontCellKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("coalition").forGetter(FrontCellKey::coalitionId),
                Codec.STRING.optionalFieldOf("dimension", "minecraft:overworld").forGetter(FrontCellKey::dimension),
                Codec.INT.optionalFieldOf("x", 0).forGetter(FrontCellKey::cellX),
                Codec.INT.optionalFieldOf("z", 0).forGetter(FrontCellKey::cellZ))
                .apply(instance, FrontCellKey::new));
    }
}
