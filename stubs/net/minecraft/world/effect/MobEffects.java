// Stand-in for Minecraft's MobEffects: the effects the mod gives and checks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", true);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", false);
    public static final Holder<MobEffect> STRENGTH = register("strength", true);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", false);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", false);
    public static final Holder<MobEffect> NAUSEA = register("nausea", false);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", true);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", true);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", true);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", true);
    public static final Holder<MobEffect> POISON = register("poison", false);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", true);
    public static final Holder<MobEffect> DARKNESS = register("darkness", false);

    private MobEffects() {}

    /**
     * Each holder is made here and never added to a registry, unlike Minecraft's MobEffects, which
     * registers every effect in BuiltInRegistries.MOB_EFFECT.
     */
    private static Holder<MobEffect> register(String name, boolean beneficial) {
        return new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("mob_effect"), Identifier.withDefaultNamespace(name)),
                new MobEffect(name, beneficial));
    }
}
