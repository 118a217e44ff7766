// Stand-in for Minecraft's BlockTags: the block tags the mod and the tools test, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * Each tag holds just the listed blocks; in Minecraft the logs, leaves and planks tags cover
     * every wood type, the mineable tags list many more blocks, and all are filled from data
     * packs.
     */
    public static final TagKey<Block> LOGS = create("logs").with("oak_log");
    public static final TagKey<Block> LEAVES = create("leaves").with("oak_leaves");
    public static final TagKey<Block> PLANKS = create("planks").with("oak_planks");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe").with(
            "oak_log", "oak_planks", "oak_door", "chest", "trapped_chest", "barrel", "smithing_table", "loom",
            "white_banner", "orange_banner", "magenta_banner", "light_blue_banner", "yellow_banner", "lime_banner",
            "pink_banner", "gray_banner", "light_gray_banner", "cyan_banner", "purple_banner", "blue_banner",
            "brown_banner", "green_banner", "red_banner", "black_banner");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe").with(
            "stone", "cobblestone", "netherrack", "obsidian", "lantern", "hopper", "dispenser", "dropper",
            "furnace", "blast_furnace", "smoker", "brewing_stand", "enchanting_table", "anvil", "chipped_anvil",
            "damaged_anvil", "stonecutter", "grindstone", "conduit", "respawn_anchor", "observer", "piston",
            "sticky_piston", "iron_block", "gold_block", "diamond_block", "emerald_block", "netherite_block",
            "ancient_debris", "shulker_box");

    private BlockTags() {}

    private static TagKey<Block> create(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }
}
