// Stand-in for Minecraft's Stats: the statistic types and custom statistics the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom");
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("killed");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up");

    public static final Identifier DEATHS = custom("deaths");
    public static final Identifier MOB_KILLS = custom("mob_kills");
    public static final Identifier SLEEP_IN_BED = custom("sleep_in_bed");
    public static final Identifier INTERACT_WITH_CRAFTING_TABLE = custom("interact_with_crafting_table");
    public static final Identifier INTERACT_WITH_FURNACE = custom("interact_with_furnace");
    public static final Identifier INTERACT_WITH_BREWINGSTAND = custom("interact_with_brewingstand");
    public static final Identifier TRADED_WITH_VILLAGER = custom("traded_with_villager");
    public static final Identifier ENCHANT_ITEM = custom("enchant_item");

    private Stats() {}

    /**
     * Only builds the id; Minecraft also registers each custom stat with its formatter.
     */
    private static Identifier custom(String name) { return Identifier.withDefaultNamespace(name); }
}
