/*
 * Builds a ThreatSnapshot for a server player from lifetime statistics, advancements, the value of
 * items in the inventory and ender chest, and the current equipment and coalition assessments from
 * EquipmentPower and StrategicPower. Gear is scored in two ways, a historical score from the best
 * armor and weapon tiers ever crafted or picked up plus enchanting count, and the current
 * equipment capability, and the larger of the two is used. The current dimension sets a fixed
 * floor under the theater score.
 */
package net.belnenor.threat;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SnapshotCollector {

    /**
     * Rows are tiers from leather (1) to netherite (6), with gold placed below chainmail; row 0 is
     * empty so that tier 0 means no piece was found.
     */
    private static final Item[][] ARMOR = {
            {}, {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS},
            {Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS},
            {Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS},
            {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS},
            {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS},
            {Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS},
    };

    /**
     * Same tier layout for swords and axes, from wood (1) to netherite (6).
     */
    private static final Item[][] WEAPONS = {
            {}, {Items.WOODEN_SWORD, Items.WOODEN_AXE},
            {Items.STONE_SWORD, Items.STONE_AXE},
            {Items.GOLDEN_SWORD, Items.GOLDEN_AXE},
            {Items.IRON_SWORD, Items.IRON_AXE},
            {Items.DIAMOND_SWORD, Items.DIAMOND_AXE},
            {Items.NETHERITE_SWORD, Items.NETHERITE_AXE},
    };

    private static final Identifier ENTER_NETHER = Identifier.withDefaultNamespace("story/enter_the_nether");
    private static final Identifier ENTER_END = Identifier.withDefaultNamespace("story/enter_the_end");
    private static final Identifier CREATE_BEACON = Identifier.withDefaultNamespace("nether/create_beacon");

    private SnapshotCollector() {}

    public static ThreatSnapshot collect(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ServerStatsCounter stats = player.getStats();

        // One point for each base-building stat used at least once plus one for the beacon
        // advancement, giving a range of 0 to 7.
        int infra = 0;
        if (custom(stats, Stats.SLEEP_IN_BED) > 0) infra++;
        if (custom(stats, Stats.INTERACT_WITH_CRAFTING_TABLE) > 0) infra++;
        if (custom(stats, Stats.INTERACT_WITH_FURNACE) > 0) infra++;
        if (custom(stats, Stats.INTERACT_WITH_BREWINGSTAND) > 0) infra++;
        if (custom(stats, Stats.TRADED_WITH_VILLAGER) > 0) infra++;
        if (custom(stats, Stats.ENCHANT_ITEM) > 0) infra++;
        if (hasAdvancement(server, player, CREATE_BEACON)) infra++;

        int armorTier = bestTier(stats, ARMOR);
        int weaponTier = bestTier(stats, WEAPONS);
        EquipmentPower.Assessment equipment = EquipmentPower.evaluate(player);
        StrategicPower.Assessment strategy = StrategicPower.evaluate(player);
        // The weights 0.55, 0.35 and 0.10 add up to 1.0. Iron armor (4), a diamond weapon (5) and
        // 100 enchantments give 0.367 + 0.292 + 0.05, about 0.708.
        double historicalGear = Math.min(1.0, (armorTier / 6.0) * 0.55 + (weaponTier / 6.0) * 0.35
                + Math.min(1.0, custom(stats, Stats.ENCHANT_ITEM) / 200.0) * 0.10);
        String dimension = player.level().dimension().identifier().toString();
        // The End sets a floor of 0.55 and the Nether 0.35; other dimensions add nothing.
        double dimensionPressure = dimension.equals("minecraft:the_end") ? 0.55
                : dimension.equals("minecraft:the_nether") ? 0.35 : 0.0;

        // The enchantment figure is the larger of the enchanting stat and the equipped enchantment
        // levels, and the day count is the overworld clock divided by 24000 ticks.
        return new ThreatSnapshot(
                armorTier,
                weaponTier,
                Math.max(custom(stats, Stats.ENCHANT_ITEM), equipment.enchantmentLevels()),
                server.overworld().getOverworldClockTime() / 24000L,
                WealthTable.normalize(wealthOf(player)),
                custom(stats, Stats.MOB_KILLS),
                custom(stats, Stats.DEATHS),
                0.0,
                infra,
                hasAdvancement(server, player, ENTER_NETHER),
                hasAdvancement(server, player, ENTER_END),
                stats.getValue(Stats.ENTITY_KILLED, EntityTypes.WITHER) > 0,
                stats.getValue(Stats.ENTITY_KILLED, EntityTypes.ENDER_DRAGON) > 0,
                Math.max(historicalGear, equipment.capability()),
                equipment.readiness(),
                0.5,
                InfrastructurePower.evaluate(player, infra),
                strategy.global(),
                Math.max(strategy.theater(), dimensionPressure),
                dimension
        );
    }

    /**
     * Scans from the highest tier down and returns the first tier with any item crafted or picked
     * up, so a diamond sword picked up once gives 5 even if the player now holds a wooden one.
     */
    private static int bestTier(ServerStatsCounter stats, Item[][] table) {
        for (int tier = table.length - 1; tier >= 1; tier--) {
            for (Item item : table[tier]) {
                if (stats.getValue(Stats.ITEM_CRAFTED, item) > 0
                        || stats.getValue(Stats.ITEM_PICKED_UP, item) > 0) {
                    return tier;
                }
            }
        }
        return 0;
    }

    private static double wealthOf(ServerPlayer player) {
        return containerValue(player.getInventory()) + containerValue(player.getEnderChestInventory());
    }

    /**
     * Adds the table value times the stack count for each non-empty slot; items without a registry
     * key add nothing.
     */
    private static double containerValue(Container container) {
        double total = 0.0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (key != null) {
                total += WealthTable.valueOf(key.toString()) * stack.getCount();
            }
        }
        return total;
    }

    private static int custom(ServerStatsCounter stats, Identifier stat) {
        return stats.getValue(Stats.CUSTOM.get(stat));
    }

    /**
     * Returns false when the server has no advancement with this id, and true only when the player
     * has completed it.
     */
    private static boolean hasAdvancement(MinecraftServer server, ServerPlayer player, Identifier id) {
        AdvancementHolder holder = server.getAdvancements().get(id);
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }
}
