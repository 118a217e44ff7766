/*
 * Registers seven simple particle types under the escalation namespace through one helper. Each
 * holder resolves once the deferred register has run on the mod bus. Simple types carry no extra
 * data, so any parameter a particle needs, such as the shockwave radius, has to travel in the
 * speed arguments.
 */
package net.belnenor.entity;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's particle types; util/Fx looks them up by id. */
public final class EscalationParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "escalation");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHOCKWAVE = simple("shockwave");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHOCKWAVE_DREAD = simple("shockwave_dread");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHOCKWAVE_CRIMSON = simple("shockwave_crimson");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMBER = simple("ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL_EMBER = simple("soul_ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEBRIS = simple("debris");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DREAD_MIST = simple("dread_mist");

    private EscalationParticles() {}

    private static DeferredHolder<ParticleType<?>, SimpleParticleType> simple(String name) {
        // The false flag means the type does not override the client's particle distance limit.
        return PARTICLES.register(name, () -> new SimpleParticleType(false));
    }
}
