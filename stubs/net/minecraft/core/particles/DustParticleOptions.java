// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle (RGB colour and scale).
package net.minecraft.core.particles;

/**
 * The scale is kept as given here; Minecraft clamps it to 0.01..4.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }

    @Override
    public String toString() { return getType() + String.format(" #%06X x%.2f", color, scale); }
}
