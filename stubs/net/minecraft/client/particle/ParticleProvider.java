// Stand-in for Minecraft's ParticleProvider: makes the client particle for a particle sent by the server.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd);
}
