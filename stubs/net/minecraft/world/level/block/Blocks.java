// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered as minecraft:<name> when this class loads.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.material.Fluids;

/**
 * Only the blocks listed below exist in this stub's registry, where Minecraft's Blocks registers
 * every vanilla block.
 */
public final class Blocks {
    /** One block per dye colour (the banners). */
    public record Dyed(Map<DyeColor, Block> blocks) {
        public Block pick(DyeColor color) { return blocks.get(color); }
    }

    public static final Block AIR = register("air", props().air());

    // Terrain
    public static final Block STONE = register("stone", mined(1.5F, 6.0F));
    public static final Block BEDROCK = register("bedrock", props().strength(-1.0F, 3600000.0F));
    public static final Block DIRT = register("dirt", soft(0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", soft(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", soft(0.6F));
    public static final Block FARMLAND = register("farmland", soft(0.6F));
    public static final Block COBBLESTONE = register("cobblestone", mined(2.0F, 6.0F));
    public static final Block NETHERRACK = register("netherrack", mined(0.4F, 0.4F));
    public static final Block END_STONE = register("end_stone", mined(3.0F, 9.0F));
    public static final Block OBSIDIAN = register("obsidian", mined(50.0F, 1200.0F));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", mined(30.0F, 1200.0F));
    public static final Block WATER = register("water",
            p -> new LiquidBlock(Fluids.WATER, p), props().strength(100.0F).noCollision());
    public static final Block COBWEB = register("cobweb",
            props().strength(4.0F).noCollision().requiresCorrectToolForDrops());

    // Wood and plants
    public static final Block OAK_LOG = register("oak_log", wood(2.0F));
    public static final Block OAK_PLANKS = register("oak_planks", wood(2.0F).strength(2.0F, 3.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", soft(0.2F).noOcclusion());
    public static final Block OAK_DOOR = register("oak_door", DoorBlock::new, wood(3.0F).noOcclusion());
    public static final Block WHEAT = register("wheat", CropBlock::new, soft(0.0F).noCollision());

    // Light
    public static final Block TORCH = register("torch", torch(14));
    public static final Block WALL_TORCH = register("wall_torch", torch(14));
    public static final Block SOUL_TORCH = register("soul_torch", torch(10));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", torch(10));
    public static final Block LANTERN = register("lantern",
            mined(3.5F, 3.5F).sound(SoundType.LANTERN).lightLevel(s -> 15).noOcclusion());

    // Storage
    public static final Block CHEST = register("chest", ChestBlock::new, wood(2.5F));
    public static final Block TRAPPED_CHEST = register("trapped_chest", ChestBlock::new, wood(2.5F));
    public static final Block BARREL = register("barrel", BarrelBlock::new, wood(2.5F));
    /**
     * Hopper, dispenser, dropper, shulker box and the furnaces are plain blocks here with no block
     * entity, so they hold no items, unlike in Minecraft.
     */
    public static final Block HOPPER = register("hopper", metal(3.0F, 4.8F).noOcclusion());
    public static final Block DISPENSER = register("dispenser", mined(3.5F, 3.5F));
    public static final Block DROPPER = register("dropper", mined(3.5F, 3.5F));
    public static final Block SHULKER_BOX = register("shulker_box", props().strength(2.0F).noOcclusion());
    public static final Block RED_BED = register("red_bed", BedBlock::new, wood(0.2F).noOcclusion());

    // Workstations
    public static final Block FURNACE = register("furnace", mined(3.5F, 3.5F));
    public static final Block BLAST_FURNACE = register("blast_furnace", mined(3.5F, 3.5F));
    public static final Block SMOKER = register("smoker", mined(3.5F, 3.5F));
    /**
     * Gives no light here; Minecraft's brewing stand gives light 1.
     */
    public static final Block BREWING_STAND = register("brewing_stand", metal(0.5F, 0.5F).noOcclusion());
    /**
     * Gives no light here; Minecraft's enchanting table gives light 7.
     */
    public static final Block ENCHANTING_TABLE = register("enchanting_table", mined(5.0F, 1200.0F));
    public static final Block ANVIL = register("anvil", metal(5.0F, 1200.0F));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", metal(5.0F, 1200.0F));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", metal(5.0F, 1200.0F));
    public static final Block SMITHING_TABLE = register("smithing_table", wood(2.5F));
    public static final Block STONECUTTER = register("stonecutter", mined(3.5F, 3.5F));
    public static final Block LOOM = register("loom", wood(2.5F));
    public static final Block GRINDSTONE = register("grindstone", mined(2.0F, 6.0F));

    // Strategic
    public static final Block BEACON = register("beacon", props().strength(3.0F).lightLevel(s -> 15).noOcclusion());
    public static final Block CONDUIT = register("conduit", props().strength(3.0F).lightLevel(s -> 15).noOcclusion());
    /**
     * Has no charge and gives no light here, while Minecraft's anchor lights up as it is charged.
     */
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", mined(50.0F, 1200.0F));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame",
            props().strength(-1.0F, 3600000.0F).lightLevel(s -> 1));
    public static final Block NETHER_PORTAL = register("nether_portal",
            props().strength(-1.0F).noCollision().lightLevel(s -> 11));

    // Redstone
    public static final Block REDSTONE_WIRE = register("redstone_wire", props().instabreak().noCollision());
    public static final Block REPEATER = register("repeater", wood(0.0F));
    public static final Block COMPARATOR = register("comparator", wood(0.0F));
    /** A village's meeting point: a level counts the ground near a bell as a village. */
    public static final Block BELL = register("bell", metal(5.0F, 5.0F));
    public static final Block OBSERVER = register("observer", mined(3.0F, 3.0F));
    public static final Block PISTON = register("piston", props().strength(1.5F));
    public static final Block STICKY_PISTON = register("sticky_piston", props().strength(1.5F));

    // Metal and gem blocks
    public static final Block IRON_BLOCK = register("iron_block", metal(5.0F, 6.0F));
    public static final Block GOLD_BLOCK = register("gold_block", metal(3.0F, 6.0F));
    public static final Block DIAMOND_BLOCK = register("diamond_block", metal(5.0F, 6.0F));
    public static final Block EMERALD_BLOCK = register("emerald_block", metal(5.0F, 6.0F));
    public static final Block NETHERITE_BLOCK = register("netherite_block",
            mined(50.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK));

    // Heads
    public static final Block SKELETON_SKULL = register("skeleton_skull", SkullBlock::new, props().strength(1.0F));
    public static final Block SKELETON_WALL_SKULL = register("skeleton_wall_skull",
            SkullBlock::new, props().strength(1.0F));
    public static final Block ZOMBIE_HEAD = register("zombie_head", SkullBlock::new, props().strength(1.0F));
    public static final Block ZOMBIE_WALL_HEAD = register("zombie_wall_head", SkullBlock::new, props().strength(1.0F));
    public static final Block CREEPER_HEAD = register("creeper_head", SkullBlock::new, props().strength(1.0F));
    public static final Block CREEPER_WALL_HEAD = register("creeper_wall_head",
            SkullBlock::new, props().strength(1.0F));
    public static final Block PLAYER_HEAD = register("player_head", SkullBlock::new, props().strength(1.0F));
    public static final Block PLAYER_WALL_HEAD = register("player_wall_head", SkullBlock::new, props().strength(1.0F));

    /** white_banner ... black_banner. */
    public static final Dyed BANNER = dyed("banner", () -> wood(1.0F).noCollision());

    private Blocks() {}

    /** Loads the class, so the vanilla blocks are registered; the host calls it before the mod's registration. */
    public static void bootstrap() {}

    private static Block.Properties props() { return Block.Properties.of(); }

    /** Stone-like: needs a pickaxe to drop. */
    private static Block.Properties mined(float hardness, float resistance) {
        return props().strength(hardness, resistance).requiresCorrectToolForDrops();
    }

    private static Block.Properties metal(float hardness, float resistance) {
        return mined(hardness, resistance).sound(SoundType.METAL);
    }

    private static Block.Properties wood(float hardness) { return props().strength(hardness).sound(SoundType.WOOD); }

    /** Earth and plants. */
    private static Block.Properties soft(float hardness) { return props().strength(hardness).sound(SoundType.GRASS); }

    private static Block.Properties torch(int light) {
        return props().instabreak().noCollision().sound(SoundType.WOOD).lightLevel(state -> light);
    }

    private static Block register(String name, Block.Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Block.Properties, Block> factory, Block.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    private static Dyed dyed(String suffix, Supplier<Block.Properties> properties) {
        Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);
        for (DyeColor color : DyeColor.values()) {
            blocks.put(color, register(color.getName() + "_" + suffix, properties.get()));
        }
        return new Dyed(Collections.unmodifiableMap(blocks));
    }
}
