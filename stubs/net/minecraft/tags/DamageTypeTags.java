// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod tests, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));

    /**
     * Members are fixed in code here, whereas Minecraft loads tag members from data.
     */
    public static final TagKey<DamageType> IS_FALL = create("is_fall").with("fall", "ender_pearl", "stalagmite");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire").with(
            "in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");

    private DamageTypeTags() {}

    private static TagKey<DamageType> create(String path) {
        return TagKey.create(DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
    }
}
