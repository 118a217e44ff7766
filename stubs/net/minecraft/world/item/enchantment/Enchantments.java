// Stand-in for Minecraft's Enchantments: the vanilla enchantments that the enchanting of gear draws from.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Equippable;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class Enchantments {
    private static final List<Holder<Enchantment>> ALL = new ArrayList<>();

    /**
     * Constants here are holders in a fixed list, while Minecraft's Enchantments are resource keys
     * to enchantments loaded from data packs into a registry, with many more of them than this
     * list.
     */
    public static final Holder<Enchantment> PROTECTION = register("protection", 4, Enchantments::isArmor, "armor");
    public static final Holder<Enchantment> FIRE_PROTECTION = register("fire_protection",
            4, Enchantments::isArmor, "armor");
    public static final Holder<Enchantment> BLAST_PROTECTION = register("blast_protection",
            4, Enchantments::isArmor, "armor");
    public static final Holder<Enchantment> PROJECTILE_PROTECTION = register("projectile_protection",
            4, Enchantments::isArmor, "armor");
    /**
     * Thorns fits only chest armour here; in Minecraft it is supported on all armour, and chest
     * armour is only where the enchanting table offers it.
     */
    public static final Holder<Enchantment> THORNS = register("thorns",
            3, stack -> isArmor(stack, EquipmentSlot.CHEST), null);
    public static final Holder<Enchantment> RESPIRATION = register("respiration",
            3, stack -> isArmor(stack, EquipmentSlot.HEAD), null);
    public static final Holder<Enchantment> FEATHER_FALLING = register("feather_falling",
            4, stack -> isArmor(stack, EquipmentSlot.FEET), null);
    public static final Holder<Enchantment> SHARPNESS = register("sharpness", 5, Enchantments::isMeleeWeapon, "damage");
    public static final Holder<Enchantment> SMITE = register("smite", 5, Enchantments::isMeleeWeapon, "damage");
    public static final Holder<Enchantment> BANE_OF_ARTHROPODS = register("bane_of_arthropods",
            5, Enchantments::isMeleeWeapon, "damage");
    public static final Holder<Enchantment> KNOCKBACK = register("knockback", 2, Enchantments::isSword, null);
    public static final Holder<Enchantment> FIRE_ASPECT = register("fire_aspect", 2, Enchantments::isSword, null);
    public static final Holder<Enchantment> LOOTING = register("looting", 3, Enchantments::isSword, null);
    public static final Holder<Enchantment> EFFICIENCY = register("efficiency",
            5, stack -> stack.has(DataComponents.TOOL), null);
    public static final Holder<Enchantment> POWER = register("power", 5, Enchantments::isBow, null);
    public static final Holder<Enchantment> PUNCH = register("punch", 2, Enchantments::isBow, null);
    public static final Holder<Enchantment> FLAME = register("flame", 1, Enchantments::isBow, null);
    public static final Holder<Enchantment> UNBREAKING = register("unbreaking", 3, ItemStack::isDamageableItem, null);

    private Enchantments() {}

    /** Every enchantment above, in declaration order. */
    public static List<Holder<Enchantment>> all() { return Collections.unmodifiableList(ALL); }

    private static Holder<Enchantment> register(String name, int maxLevel, Predicate<ItemStack> supported,
                                                String exclusiveSet) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Holder<Enchantment> holder = Holder.direct(new Enchantment(id, maxLevel, supported, exclusiveSet));
        ALL.add(holder);
        return holder;
    }

    /** Worn in an armour slot and giving armour points there. */
    private static boolean isArmor(ItemStack stack) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && isArmor(stack, equippable.slot());
    }

    private static boolean isArmor(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || equippable.slot() != slot) return false;
        boolean[] armor = {false};
        stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                .forEach(slot, (attribute, modifier) -> armor[0] |= attribute == Attributes.ARMOR);
        return armor[0];
    }

    /** Swords and axes. */
    private static boolean isMeleeWeapon(ItemStack stack) { return stack.has(DataComponents.WEAPON); }

    private static boolean isSword(ItemStack stack) {
        return isMeleeWeapon(stack) && !(stack.getItem() instanceof AxeItem);
    }

    private static boolean isBow(ItemStack stack) { return stack.getItem() instanceof BowItem; }
}
