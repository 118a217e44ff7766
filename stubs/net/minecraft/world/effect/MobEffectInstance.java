// Stand-in for Minecraft's MobEffectInstance: an effect with its time left and level.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    /**
     * Only the no-argument tick changes this here; Minecraft's tick also applies the effect to its
     * entity.
     */
    private int duration;
    private final int amplifier;
    /**
     * ambient is stored but, unlike Minecraft, has no getter here.
     */
    private final boolean ambient, visible;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public static final int INFINITE_DURATION = -1;

    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    public int getAmplifier() { return amplifier; }

    public boolean isVisible() { return visible; }

    public boolean is(Holder<MobEffect> other) { return effect == other; }

    /** Counts one tick down; false once the time is up. */
    public boolean tick() { return isInfiniteDuration() || --duration > 0; }

    @Override
    public String toString() { return effect.value() + (amplifier > 0 ? " " + (amplifier + 1) : "") + " (" + duration + "t)"; }
}
