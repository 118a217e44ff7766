/*
 * Builds registry keys in the "escalation" namespace for nine blocks, their nine matching block
 * items and six standalone items, and gathers them into fixed lists. Creating a key registers
 * nothing; it only names an entry. The two lookup helpers at the end turn a key into the
 * registered object and throw if no entry exists yet. Because of that, call them only after
 * registration has finished.
 */
package net.belnenor.content;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Registry keys for the mod's blocks and items. */
public final class ContentKeys {
    private ContentKeys() {}

    /**
     * The namespace here must match the "escalation" string given to the DeferredRegisters, or the
     * keys name entries that never exist; for example, id("war_table") yields
     * escalation:war_table.
     */
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath("escalation", path); }
    /**
     * Blocks and their items share one path in different registries, so blockKey("war_table") and
     * itemKey("war_table") are distinct keys that do not clash.
     */
    public static ResourceKey<Block> blockKey(String path) { return ResourceKey.create(Registries.BLOCK, id(path)); }
    public static ResourceKey<Item> itemKey(String path) { return ResourceKey.create(Registries.ITEM, id(path)); }

    public static final ResourceKey<Block> WAR_TABLE = blockKey("war_table");
    public static final ResourceKey<Block> WAR_STANDARD = blockKey("war_standard");
    public static final ResourceKey<Block> WARNING_BELL = blockKey("warning_bell");
    public static final ResourceKey<Block> WARD_LANTERN = blockKey("ward_lantern");
    public static final ResourceKey<Block> RALLY_BANNER = blockKey("rally_banner");
    public static final ResourceKey<Block> DECOY_CACHE = blockKey("decoy_cache");
    public static final ResourceKey<Block> REPAIR_SCAFFOLD = blockKey("repair_scaffold");
    public static final ResourceKey<Block> HORDE_DEPOT = blockKey("horde_depot");
    public static final ResourceKey<Block> SOVEREIGN_ANCHOR = blockKey("sovereign_anchor");

    /**
     * The list is immutable, and its order matches STRATEGIC_BLOCK_ITEMS entry for entry, so index
     * i in both lists refers to the same block; keep the two orders in step when adding a block.
     */
    public static final List<ResourceKey<Block>> STRATEGIC_BLOCKS = List.of(
            WAR_TABLE, WAR_STANDARD, WARNING_BELL, WARD_LANTERN, RALLY_BANNER,
            DECOY_CACHE, REPAIR_SCAFFOLD, HORDE_DEPOT, SOVEREIGN_ANCHOR);

    public static final ResourceKey<Item> WAR_TABLE_ITEM = itemKey("war_table");
    public static final ResourceKey<Item> WAR_STANDARD_ITEM = itemKey("war_standard");
    public static final ResourceKey<Item> WARNING_BELL_ITEM = itemKey("warning_bell");
    public static final ResourceKey<Item> WARD_LANTERN_ITEM = itemKey("ward_lantern");
    public static final ResourceKey<Item> RALLY_BANNER_ITEM = itemKey("rally_banner");
    public static final ResourceKey<Item> DECOY_CACHE_ITEM = itemKey("decoy_cache");
    public static final ResourceKey<Item> REPAIR_SCAFFOLD_ITEM = itemKey("repair_scaffold");
    public static final ResourceKey<Item> HORDE_DEPOT_ITEM = itemKey("horde_depot");
    public static final ResourceKey<Item> SOVEREIGN_ANCHOR_ITEM = itemKey("sovereign_anchor");

    public static final List<ResourceKey<Item>> STRATEGIC_BLOCK_ITEMS = List.of(
            WAR_TABLE_ITEM, WAR_STANDARD_ITEM, WARNING_BELL_ITEM, WARD_LANTERN_ITEM, RALLY_BANNER_ITEM,
            DECOY_CACHE_ITEM, REPAIR_SCAFFOLD_ITEM, HORDE_DEPOT_ITEM, SOVEREIGN_ANCHOR_ITEM);

    public static final ResourceKey<Item> DOOMSAYERS_EYE = itemKey("doomsayers_eye");
    public static final ResourceKey<Item> FIELD_MANUAL = itemKey("field_manual");
    public static final ResourceKey<Item> INTERCEPTED_CIPHER = itemKey("intercepted_cipher");
    public static final ResourceKey<Item> FALSE_ORDERS = itemKey("false_orders");
    public static final ResourceKey<Item> WAR_SUPPLIES = itemKey("war_supplies");
    public static final ResourceKey<Item> SOVEREIGN_CORE = itemKey("sovereign_core");
    /**
     * The order differs from the declaration order above, with FIELD_MANUAL placed before
     * DOOMSAYERS_EYE; anything that iterates this list sees that order.
     */
    public static final List<ResourceKey<Item>> CAMPAIGN_ITEMS = List.of(
            FIELD_MANUAL, DOOMSAYERS_EYE, INTERCEPTED_CIPHER, FALSE_ORDERS, WAR_SUPPLIES, SOVEREIGN_CORE);

    /**
     * getValueOrThrow throws for a key with no registered value, for example when called before
     * registration or with a misspelled path.
     */
    public static Block block(ResourceKey<Block> key) { return BuiltInRegistries.BLOCK.getValueOrThrow(key); }
    public static Item item(ResourceKey<Item> key) { return BuiltInRegistries.ITEM.getValueOrThrow(key); }
}
