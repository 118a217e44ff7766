// Stand-in for Minecraft's EnchantmentHelper: reads the enchantments on a stack and enchants gear at a level.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemEnchantments;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    /**
     * Enchants the stack as an enchanting table would at this level: the first enchantment is sure,
     * each further one gets rarer as the remaining power halves; levels grow with the power.
     * The registries and options are not read: the stand-in's enchantments are the fixed list in
     * {@link Enchantments}.
     */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, Object registries,
                                        Optional<?> options) {
        if (level <= 0 || stack.isEmpty()) return stack;
        // The random spread comes from the level, not from the item's enchantability as in
        // Minecraft, and no ±15% bonus is applied afterwards.
        int power = level + 1 + random.nextInt(level / 4 + 1) + random.nextInt(level / 4 + 1);
        List<Holder<Enchantment>> candidates = new ArrayList<>();
        for (Holder<Enchantment> enchantment : Enchantments.all()) {
            if (enchantment.value().canEnchant(stack)) candidates.add(enchantment);
        }
        for (Holder<Enchantment> present : getEnchantmentsForCrafting(stack).keySet()) {
            candidates.removeIf(other -> !Enchantment.areCompatible(other, present));
        }
        boolean first = true;
        while (!candidates.isEmpty() && (first || random.nextInt(50) <= power)) {
            // Every candidate is equally likely and the level follows power alone, whereas
            // Minecraft weighs candidates by their weight and takes levels from each enchantment's
            // cost ranges.
            Holder<Enchantment> pick = candidates.get(random.nextInt(candidates.size()));
            int max = pick.value().getMaxLevel();
            int pickLevel = Math.max(1, Math.min(max, (int) Math.ceil(power * max / 30.0)));
            stack.enchant(pick, pickLevel);
            candidates.removeIf(other -> !Enchantment.areCompatible(other, pick));
            power /= 2;
            first = false;
        }
        return stack;
    }
}
