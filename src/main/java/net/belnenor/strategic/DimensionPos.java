/*
 * Identifies a block by a dimension id string and a packed BlockPos long, unpacking it on demand
 * for block coordinates and 256-block cell coordinates.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Compact location identity with an open dimension identifier. */
public record DimensionPos(String dimension, long position) {
    public DimensionPos {
        dimension = StrategicCodecs.resourceId(dimension);
    }

    public static Codec<DimensionPos> codec() { return CodecHolder.CODEC; }

    public static DimensionPos of(ResourceKey<Level> dimension, BlockPos position) {
        // The long comes from BlockPos.asLong, and blockPos() reverses it with BlockPos.of on
        // every call.
        return new DimensionPos(dimension.identifier().toString(), position.asLong());
    }

    public BlockPos blockPos() { return BlockPos.of(position); }

    /**
     * An arithmetic shift by 8 floors division by 256, the same CELL_SHIFT that FrontCellKey uses:
     * x 255 gives cell 0, 256 gives 1, and −1 gives −1.
     */
    public int cellX() { return blockPos().getX() >> 8; }

    public int cellZ() { return blockPos().getZ() >> 8; }

    private static final class CodecHolder {
        private static final Codec<DimensionPos> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("dimension", "minecraft:overworld").forGetter(DimensionPos::dimension),
                Codec.LONG.optionalFieldOf("position", 0L).forGetter(DimensionPos::position))
                .apply(instance, DimensionPos::new));
    }
}
