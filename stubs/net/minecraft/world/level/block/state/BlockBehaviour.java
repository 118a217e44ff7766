// Stand-in for Minecraft's BlockBehaviour: the physical properties of a block and the behaviour its states ask it for.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    final float destroyTime;
    final float explosionResistance;
    final boolean hasCollision;
    final boolean isAir;
    final boolean canOcclude;
    final boolean requiresCorrectToolForDrops;
    final SoundType soundType;
    final ToIntFunction<BlockState> lightEmission;
    protected final ResourceKey<Block> id;

    protected BlockBehaviour(Properties properties) {
        this.destroyTime = properties.destroyTime;
        this.explosionResistance = properties.explosionResistance;
        this.hasCollision = properties.hasCollision;
        this.isAir = properties.isAir;
        this.canOcclude = properties.canOcclude;
        this.requiresCorrectToolForDrops = properties.requiresCorrectToolForDrops;
        this.soundType = properties.soundType;
        this.lightEmission = properties.lightEmission;
        this.id = properties.id;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** The outline of the block in its space. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public float getExplosionResistance() { return explosionResistance; }

    /** What a block is made from; the host's registration sets the id before the block is made. */
    public static class Properties {
        private float destroyTime;
        private float explosionResistance;
        private boolean hasCollision = true;
        private boolean isAir;
        private boolean canOcclude = true;
        private boolean requiresCorrectToolForDrops;
        private SoundType soundType = SoundType.STONE;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Entities pass through (torches, cobweb, water); such blocks do not block motion. */
        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /**
         * Also clears collision and occlusion here; Minecraft's air() only marks the block as air.
         */
        public Properties air() {
            this.isAir = true;
            return noCollision();
        }
    }
}
