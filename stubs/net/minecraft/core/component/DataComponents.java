// Stand-in for Minecraft's DataComponents: the component types item stacks carry here.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Equippable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;

public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = create("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = create("max_damage");
    public static final DataComponentType<Integer> DAMAGE = create("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = create("custom_name");
    public static final DataComponentType<Rarity> RARITY = create("rarity");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = create("enchantments");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = create("attribute_modifiers");
    public static final DataComponentType<Tool> TOOL = create("tool");
    public static final DataComponentType<Weapon> WEAPON = create("weapon");
    public static final DataComponentType<Equippable> EQUIPPABLE = create("equippable");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = create("dyed_color");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = create("potion_contents");
    public static final DataComponentType<ResolvableProfile> PROFILE = create("profile");

    private DataComponents() {}

    /**
     * These types go into no registry here, unlike Minecraft, which registers each one in the data
     * component type registry.
     */
    private static <T> DataComponentType<T> create(String name) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name));
    }
}
