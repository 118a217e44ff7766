// Stand-in for Minecraft's Items: the vanilla items the mod names, registered as minecraft:<name> when this class loads.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** Tool materials: uses, mining speed, damage bonus. */
    private record Tier(int durability, float speed, float bonus) {}

    private static final Tier WOOD = new Tier(59, 2.0F, 0.0F);
    private static final Tier STONE = new Tier(131, 4.0F, 1.0F);
    private static final Tier IRON = new Tier(250, 6.0F, 2.0F);
    private static final Tier DIAMOND_TIER = new Tier(1561, 8.0F, 3.0F);
    private static final Tier GOLD = new Tier(32, 12.0F, 0.0F);
    private static final Tier NETHERITE = new Tier(2031, 9.0F, 4.0F);

    public static final Item AIR = register("air");

    // Materials and loot
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BONE = register("bone");
    public static final Item COAL = register("coal");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item ECHO_SHARD = register("echo_shard");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle",
            Item::new, new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item NETHERITE_INGOT = register("netherite_ingot",
            Item::new, new Item.Properties().fireResistant());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap",
            Item::new, new Item.Properties().fireResistant());
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item STRING = register("string");
    public static final Item TIPPED_ARROW = register("tipped_arrow");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying",
            Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    // Food
    public static final Item BREAD = register("bread");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop");
    public static final Item GOLDEN_CARROT = register("golden_carrot");
    public static final Item GOLDEN_APPLE = register("golden_apple",
            Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple",
            Item::new, new Item.Properties().rarity(Rarity.EPIC));

    // Block items
    public static final Item ANCIENT_DEBRIS = registerBlock(Blocks.ANCIENT_DEBRIS,
            new Item.Properties().fireResistant());
    public static final Item DIAMOND_BLOCK = registerBlock(Blocks.DIAMOND_BLOCK, new Item.Properties());
    public static final Item EMERALD_BLOCK = registerBlock(Blocks.EMERALD_BLOCK, new Item.Properties());
    public static final Item GOLD_BLOCK = registerBlock(Blocks.GOLD_BLOCK, new Item.Properties());
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK, new Item.Properties());
    public static final Item NETHERITE_BLOCK = registerBlock(Blocks.NETHERITE_BLOCK,
            new Item.Properties().fireResistant());
    public static final Item OBSIDIAN = registerBlock(Blocks.OBSIDIAN, new Item.Properties());
    public static final Item SHULKER_BOX = registerBlock(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1));
    public static final Item REDSTONE = register("redstone",
            p -> new BlockItem(Blocks.REDSTONE_WIRE, p), new Item.Properties());
    public static final Item SKELETON_SKULL = registerBlock(Blocks.SKELETON_SKULL, head());
    public static final Item ZOMBIE_HEAD = registerBlock(Blocks.ZOMBIE_HEAD, head());
    public static final Item CREEPER_HEAD = registerBlock(Blocks.CREEPER_HEAD, head());
    public static final Item PLAYER_HEAD = registerBlock(Blocks.PLAYER_HEAD, head());

    // Armour: durability multiplier, defense per slot (head, chest, legs, feet), toughness, knockback resistance
    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 5, 1, 0, 0);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 5, 3, 0, 0);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 5, 2, 0, 0);
    public static final Item LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 5, 1, 0, 0);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", EquipmentSlot.HEAD, 7, 2, 0, 0);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", EquipmentSlot.CHEST, 7, 5, 0, 0);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", EquipmentSlot.LEGS, 7, 3, 0, 0);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", EquipmentSlot.FEET, 7, 1, 0, 0);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", EquipmentSlot.HEAD, 15, 2, 0, 0);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", EquipmentSlot.CHEST, 15, 5, 0, 0);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", EquipmentSlot.LEGS, 15, 4, 0, 0);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", EquipmentSlot.FEET, 15, 1, 0, 0);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 15, 2, 0, 0);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 15, 6, 0, 0);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 15, 5, 0, 0);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 15, 2, 0, 0);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 33, 3, 2, 0);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 33, 8, 2, 0);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 33, 6, 2, 0);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 33, 3, 2, 0);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", EquipmentSlot.HEAD, 37, 3, 3, 0.1);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", EquipmentSlot.CHEST, 37, 8, 3, 0.1);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", EquipmentSlot.LEGS, 37, 6, 3, 0.1);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", EquipmentSlot.FEET, 37, 3, 3, 0.1);
    /**
     * No glider component, unlike Minecraft's elytra, which carries the component that makes
     * gliding possible.
     */
    public static final Item ELYTRA = register("elytra", Item::new,
            new Item.Properties().durability(432).rarity(Rarity.EPIC).equippable(EquipmentSlot.CHEST));

    // Weapons and tools
    public static final Item WOODEN_SWORD = sword("wooden_sword", WOOD);
    public static final Item STONE_SWORD = sword("stone_sword", STONE);
    public static final Item GOLDEN_SWORD = sword("golden_sword", GOLD);
    public static final Item IRON_SWORD = sword("iron_sword", IRON);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", DIAMOND_TIER);
    /**
     * Not fire resistant here, unlike Minecraft's netherite gear; the same holds for the netherite
     * axe, pickaxe and armour.
     */
    public static final Item NETHERITE_SWORD = sword("netherite_sword", NETHERITE);
    public static final Item WOODEN_AXE = axe("wooden_axe", WOOD, 6.0F, -3.2F);
    public static final Item STONE_AXE = axe("stone_axe", STONE, 7.0F, -3.2F);
    public static final Item GOLDEN_AXE = axe("golden_axe", GOLD, 6.0F, -3.0F);
    public static final Item IRON_AXE = axe("iron_axe", IRON, 6.0F, -3.1F);
    public static final Item DIAMOND_AXE = axe("diamond_axe", DIAMOND_TIER, 5.0F, -3.0F);
    public static final Item NETHERITE_AXE = axe("netherite_axe", NETHERITE, 5.0F, -3.0F);
    public static final Item WOODEN_PICKAXE = pickaxe("wooden_pickaxe", WOOD);
    public static final Item STONE_PICKAXE = pickaxe("stone_pickaxe", STONE);
    public static final Item GOLDEN_PICKAXE = pickaxe("golden_pickaxe", GOLD);
    public static final Item IRON_PICKAXE = pickaxe("iron_pickaxe", IRON);
    public static final Item DIAMOND_PICKAXE = pickaxe("diamond_pickaxe", DIAMOND_TIER);
    public static final Item NETHERITE_PICKAXE = pickaxe("netherite_pickaxe", NETHERITE);
    /**
     * A plain Item here, unlike Minecraft's MaceItem, whose smash attack adds damage from the
     * wielder's fall.
     */
    public static final Item MACE = register("mace", Item::new,
            new Item.Properties().durability(500).rarity(Rarity.EPIC).attributes(weaponModifiers(5.0, -3.4)));
    public static final Item TRIDENT = register("trident", TridentItem::new,
            new Item.Properties().durability(250).rarity(Rarity.RARE).attributes(weaponModifiers(8.0, -2.9)));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    /**
     * A plain Item here, unlike Minecraft's ArrowItem, which makes the arrow entity from the
     * stack.
     */
    public static final Item ARROW = register("arrow");
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().durability(336));

    private Items() {}

    /** Loads the class (and Blocks), so the vanilla items are registered; the host calls it before the mod's registration. */
    public static void bootstrap() {}

    private static Item register(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }

    /** The block's item, under the block's id and with the block's name key. */
    private static Item registerBlock(Block block, Item.Properties properties) {
        String name = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return register(name, p -> new BlockItem(block, p), properties.useBlockDescriptionPrefix());
    }

    private static Item.Properties head() {
        return new Item.Properties().rarity(Rarity.UNCOMMON).equippable(EquipmentSlot.HEAD);
    }

    private static Item armor(String name, EquipmentSlot slot, int durabilityMultiplier, int defense, double toughness,
                              double knockbackResistance) {
        int baseDurability = switch (slot) {
            case HEAD -> 11;
            case CHEST -> 16;
            case LEGS -> 15;
            default -> 13;
        };
        String piece = switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            default -> "boots";
        };
        Identifier id = Identifier.withDefaultNamespace("armor." + piece);
        ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, defense, AttributeModifier.Operation.ADD_VALUE), slot);
        if (toughness > 0) {
            modifiers.add(Attributes.ARMOR_TOUGHNESS,
                    new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), slot);
        }
        if (knockbackResistance > 0) {
            modifiers.add(Attributes.KNOCKBACK_RESISTANCE,
                    new AttributeModifier(id, knockbackResistance, AttributeModifier.Operation.ADD_VALUE), slot);
        }
        return register(name, Item::new, new Item.Properties().durability(baseDurability * durabilityMultiplier)
                .equippable(slot).attributes(modifiers.build()));
    }

    /** Main-hand attack damage (added to the base 1) and attack speed (added to the base 4). */
    private static ItemAttributeModifiers weaponModifiers(double attackDamage, double attackSpeed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, attackDamage,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attackSpeed,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                .build();
    }

    private static Item sword(String name, Tier tier) {
        return register(name, Item::new, new Item.Properties().durability(tier.durability())
                .component(DataComponents.WEAPON, new Weapon(1)).attributes(weaponModifiers(3.0 + tier.bonus(), -2.4)));
    }

    private static Item axe(String name, Tier tier, float damage, float speed) {
        return register(name, AxeItem::new, new Item.Properties().durability(tier.durability())
                .component(DataComponents.TOOL, new Tool(BlockTags.MINEABLE_WITH_AXE, tier.speed()))
                .component(DataComponents.WEAPON, new Weapon(2))
                .attributes(weaponModifiers(damage + tier.bonus(), speed)));
    }

    private static Item pickaxe(String name, Tier tier) {
        // The tool takes only a tag and a speed, unlike Minecraft's pickaxes, which also carry
        // their tier's blocks they cannot correctly mine.
        return register(name, Item::new, new Item.Properties().durability(tier.durability())
                .component(DataComponents.TOOL, new Tool(BlockTags.MINEABLE_WITH_PICKAXE, tier.speed()))
                .attributes(weaponModifiers(1.0 + tier.bonus(), -2.8)));
    }
}
