/*
 * Assigns fixed value units to item ids and turns a summed total into a 0–1 wealth score.
 * `valueOf` prices one item id and returns 0 for any id not in the table. `normalize` passes the
 * total through `ThreatMath.saturating`, so wealth rises quickly at first and then flattens,
 * reaching half at 200 units.
 */
package net.belnenor.threat;

import java.util.Map;

/**
 * Static wealth cost table summed from a player's inventory.
 */
public final class WealthTable {
    /** Wealth scale; the normalizer reaches its half-point at a third of this value. */
    public static final double NORMALIZE_AT = 600.0;

    /**
     * Keys are full namespaced ids, so lookups must include the "minecraft:" prefix. Block entries
     * are nine times their ingot or gem, except gold: 9×1.2 = 10.8, which is rounded to 11.
     */
    private static final Map<String, Double> VALUES = Map.ofEntries(
            Map.entry("minecraft:iron_ingot", 1.0),
            Map.entry("minecraft:iron_block", 9.0),
            Map.entry("minecraft:raw_iron", 0.8),
            Map.entry("minecraft:gold_ingot", 1.2),
            Map.entry("minecraft:gold_block", 11.0),
            Map.entry("minecraft:copper_ingot", 0.2),
            Map.entry("minecraft:diamond", 8.0),
            Map.entry("minecraft:diamond_block", 72.0),
            Map.entry("minecraft:emerald", 2.0),
            Map.entry("minecraft:emerald_block", 18.0),
            Map.entry("minecraft:netherite_scrap", 12.0),
            Map.entry("minecraft:netherite_ingot", 50.0),
            Map.entry("minecraft:netherite_block", 450.0),
            Map.entry("minecraft:ancient_debris", 12.0),
            Map.entry("minecraft:lapis_lazuli", 0.3),
            Map.entry("minecraft:redstone", 0.15),
            Map.entry("minecraft:coal", 0.1),
            Map.entry("minecraft:ender_pearl", 2.5),
            Map.entry("minecraft:blaze_rod", 3.0),
            Map.entry("minecraft:obsidian", 1.0),
            Map.entry("minecraft:golden_apple", 4.0),
            Map.entry("minecraft:enchanted_golden_apple", 40.0),
            Map.entry("minecraft:experience_bottle", 2.0),
            Map.entry("minecraft:totem_of_undying", 30.0),
            Map.entry("minecraft:elytra", 60.0),
            Map.entry("minecraft:shulker_box", 15.0),
            Map.entry("minecraft:bread", 0.08),
            Map.entry("minecraft:cooked_beef", 0.12),
            Map.entry("minecraft:cooked_porkchop", 0.12),
            Map.entry("minecraft:golden_carrot", 0.3)
    );

    private WealthTable() {
    }

    public static double valueOf(String itemId) {
        return VALUES.getOrDefault(itemId, 0.0);
    }

    /** Normalized saturating wealth in [0, 1). */
    public static double normalize(double totalValue) {
        // Examples: a total of 200 gives 0.5, 600 gives 0.75, and 0 or less gives 0.
        return ThreatMath.saturating(totalValue, NORMALIZE_AT / 3.0);
    }
}
