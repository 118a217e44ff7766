// Stand-in for Minecraft's BlockParticleOption: a particle showing a block's texture.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    @Override
    public ParticleType<BlockParticleOption> getType() { return type; }

    public BlockState getState() { return state; }

    @Override
    public String toString() { return type + " " + state; }
}
