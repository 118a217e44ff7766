/*
 * Reads a player's four armour slots, both hands and several attributes, and normalizes each
 * measure into [0,1]. It combines them with fixed weights into capability, then scales that by the
 * average remaining durability of damageable items to get readiness. The raw total of enchantment
 * levels is returned alongside.
 */
package net.belnenor.threat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Measures a player's combat equipment from attributes, enchantments and item condition and turns
 * it into [0,1] scalars.
 */
public final class EquipmentPower {
    public record Assessment(double capability, double readiness, int enchantmentLevels) {}
    private EquipmentPower() {}

    public static Assessment evaluate(ServerPlayer player) {
        List<ItemStack> equipped = new ArrayList<>(6);
        equipped.add(player.getItemBySlot(EquipmentSlot.HEAD));
        equipped.add(player.getItemBySlot(EquipmentSlot.CHEST));
        equipped.add(player.getItemBySlot(EquipmentSlot.LEGS));
        equipped.add(player.getItemBySlot(EquipmentSlot.FEET));
        equipped.add(player.getMainHandItem());
        equipped.add(player.getOffhandItem());

        // Enchantment levels are summed across all six stacks. Durability is the remaining
        // fraction per damageable item, and Math.max(1, …) avoids dividing by zero.
        int enchantments = 0;
        double durability = 0.0;
        int durableItems = 0;
        for (ItemStack stack : equipped) {
            if (stack.isEmpty()) continue;
            var enchants = EnchantmentHelper.getEnchantmentsForCrafting(stack);
            for (var entry : enchants.entrySet()) enchantments += entry.getIntValue();
            if (stack.isDamageableItem()) {
                durability += 1.0 - ((double) stack.getDamageValue() / Math.max(1, stack.getMaxDamage()));
                durableItems++;
            }
        }

        // Each divisor is the value that earns a full score: armour 15 gives 0.5, attack damage
        // has 1 subtracted so 1 scores 0 and 20 scores 1, and health counts only above 20, so 40
        // scores about 0.667.
        double armor = clamp01(player.getArmorValue() / 30.0);
        double toughness = clamp01(player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) / 12.0);
        double attack = clamp01((player.getAttributeValue(Attributes.ATTACK_DAMAGE) - 1.0) / 19.0);
        double attackSpeed = clamp01(player.getAttributeValue(Attributes.ATTACK_SPEED) / 6.0);
        double health = clamp01((player.getMaxHealth() + player.getAbsorptionAmount() - 20.0) / 30.0);
        double ranged = rangedPower(player.getMainHandItem(), player.getOffhandItem());
        double mobility = mobilityPower(player);
        double enchanted = clamp01(enchantments / 40.0);
        // With no damageable items, condition counts as perfect.
        double condition = durableItems == 0 ? 1.0 : durability / durableItems;

        // The weights sum to 1.00, so capability reaches 1 only when every component is at its
        // maximum.
        double capability = clamp01(armor * 0.25 + toughness * 0.08 + attack * 0.22
                + attackSpeed * 0.05 + ranged * 0.14 + enchanted * 0.14 + health * 0.05
                + mobility * 0.07);
        // Readiness ranges from 70% to 100% of capability; capability 0.6 with condition 0.5 gives
        // 0.6 × 0.85 = 0.51.
        double readiness = clamp01(capability * (0.70 + 0.30 * condition));
        return new Assessment(capability, readiness, enchantments);
    }

    /**
     * Takes the best fixed score across both hands, so holding two listed items does not add up.
     */
    private static double rangedPower(ItemStack main, ItemStack off) {
        double best = 0.0;
        for (ItemStack stack : List.of(main, off)) {
            if (stack.is(Items.CROSSBOW)) best = Math.max(best, 0.85);
            else if (stack.is(Items.BOW)) best = Math.max(best, 0.72);
            else if (stack.is(Items.TRIDENT)) best = Math.max(best, 0.78);
            else if (stack.is(Items.MACE)) best = Math.max(best, 0.82);
        }
        return best;
    }

    /**
     * Movement speed 0.1 scores 0 and 0.22 scores 1. An elytra in the chest slot raises the score
     * to at least 0.85, and fall-flying or ability flight sets it to 1.0.
     */
    private static double mobilityPower(ServerPlayer player) {
        double movement = clamp01((player.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.1) / 0.12);
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) movement = Math.max(movement, 0.85);
        if (player.isFallFlying() || player.getAbilities().flying) movement = 1.0;
        return movement;
    }

    private static double clamp01(double x) { return Math.max(0.0, Math.min(1.0, x)); }
}
