package net.belnenor.util;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** Server-side broadcasters for the particle vocabulary. Each effect uses the mod's own
 * particle type when registered and falls back to a vanilla particle otherwise. */
public final class Fx {

  private Fx() {}

  /**
   * Looks up escalation:path. If that type is registered but is not itself a ParticleOptions, the
   * vanilla fallback is used.
   */
  private static ParticleOptions byId(String path, ParticleOptions fallback) {
    return BuiltInRegistries.PARTICLE_TYPE.get(Identifier.fromNamespaceAndPath("escalation", path))
        .map(holder -> holder.value() instanceof ParticleOptions opts ? opts : fallback)
        .orElse(fallback);
  }

  public static void shockwave(ServerLevel level, double x, double y, double z, double radius) {
    // The three ring variants differ only in particle id. A single particle is sent with the
    // radius as the only nonzero offset; a count of 0 hands the offset to it as its speed.
    level.sendParticles(byId("shockwave", ParticleTypes.EXPLOSION), x, y + 0.4, z, 0, radius, 0, 0, 1.0);
  }

  public static void dreadRing(ServerLevel level, double x, double y, double z, double radius) {
    level.sendParticles(byId("shockwave_dread", ParticleTypes.EXPLOSION), x, y + 0.4, z, 0, radius, 0, 0, 1.0);
  }

  public static void bloodRing(ServerLevel level, double x, double y, double z, double radius) {
    level.sendParticles(byId("shockwave_crimson", ParticleTypes.EXPLOSION), x, y + 0.4, z, 0, radius, 0, 0, 1.0);
  }

  public static void embers(ServerLevel level, double x, double y, double z, int count, double spread) {
    // The vertical spread is 60% of the horizontal spread.
    level.sendParticles(byId("ember", ParticleTypes.FLAME), x, y, z, count, spread, spread * 0.6, spread, 0.01);
  }

  public static void soulEmbers(ServerLevel level, double x, double y, double z, int count, double spread) {
    level.sendParticles(byId("soul_ember", ParticleTypes.SOUL_FIRE_FLAME), x, y, z, count, spread, spread * 0.6, spread, 0.01);
  }

  public static void debris(ServerLevel level, double x, double y, double z, int count, double spread) {
    // Vertical spread is fixed at 0.3 regardless of spread, and speed is higher than the ember
    // effects.
    level.sendParticles(byId("debris", ParticleTypes.CLOUD), x, y, z, count, spread, 0.3, spread, 0.25);
  }

  public static void dreadMist(ServerLevel level, double x, double y, double z, int count) {
    level.sendParticles(byId("dread_mist", ParticleTypes.SMOKE), x, y, z, count, 0.4, 0.2, 0.4, 0.005);
  }
}
