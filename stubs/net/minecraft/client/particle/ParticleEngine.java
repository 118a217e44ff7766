// Stand-in for Minecraft's ParticleEngine: keeps the particle provider registrations per type.
package net.minecraft.client.particle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, SpriteParticleRegistration<?>> registrations = new LinkedHashMap<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        registrations.put(type, registration);
    }

    public Map<ParticleType<?>, SpriteParticleRegistration<?>> registrations() {
        return Map.copyOf(registrations);
    }

    public void clear() {
        registrations.clear();
    }

    /** Builds a type's provider from the type's sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
