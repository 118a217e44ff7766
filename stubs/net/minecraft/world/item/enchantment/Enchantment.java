// Stand-in for Minecraft's Enchantment: an enchantment's id, top level, the items it fits and its exclusive group.
package net.minecraft.world.item.enchantment;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class Enchantment {
    private final Identifier id;
    private final int maxLevel;
    private final Predicate<ItemStack> supportedItems;
    private final String exclusiveSet;

    /** Enchantments with the same non-null exclusive set cannot share an item. */
    public Enchantment(Identifier id, int maxLevel, Predicate<ItemStack> supportedItems, String exclusiveSet) {
        this.id = id;
        this.maxLevel = maxLevel;
        this.supportedItems = supportedItems;
        this.exclusiveSet = exclusiveSet;
    }

    public Identifier id() { return id; }

    public int getMaxLevel() { return maxLevel; }

    public boolean canEnchant(ItemStack stack) { return !stack.isEmpty() && supportedItems.test(stack); }

    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        if (first.value() == second.value()) return false;
        String set = first.value().exclusiveSet;
        // A group here is a name that both must share, and only the first enchantment's group is
        // read; Minecraft's exclusive set is a set of enchantments, checked in both directions.
        return set == null || !Objects.equals(set, second.value().exclusiveSet);
    }

    @Override
    public String toString() { return id.toString(); }
}
