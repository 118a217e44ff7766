// Stand-in for Minecraft's Item: a kind of item with its default components, use and tooltip behaviour.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Equippable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    /** The item of each block that has one; filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final DataComponentMap components;
    private final String descriptionId;
    private final boolean fireResistant;

    public Item(Properties properties) {
        Identifier id = Objects.requireNonNull(properties.id, "Item id not set").identifier();
        this.descriptionId = (properties.blockDescriptionPrefix ? "block." : "item.")
                + id.getNamespace() + "." + id.getPath().replace('/', '.');
        this.components = properties.components.build();
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item asItem() { return this; }

    /** The components every new stack of this item starts with. */
    public DataComponentMap components() { return components; }

    public String getDescriptionId() { return descriptionId; }

    public Component getName() { return Component.translatable(descriptionId); }

    /**
     * The stack is ignored in this stub; Minecraft reads the stack's item name component.
     */
    public Component getName(ItemStack stack) { return getName(); }

    /** Using the item in the air; passes unless an item type does something. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always passes here, unlike Minecraft's Item.use, which also starts eating consumable
        // items and swaps equippable ones, such as armour, into their slot.
        return InteractionResult.PASS;
    }

    /** Adds the item's own tooltip lines. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    /** How fast the stack mines the block: the tool speed on its blocks, 1 otherwise. */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toString() : descriptionId;
    }

    /** What an item is made from; the host's registration sets the id before the item is made. */
    public static class Properties {
        /**
         * Only stack size and rarity by default; Minecraft's items also start with empty
         * enchantments, lore and attribute modifiers and a zero repair cost.
         */
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64)
                .set(DataComponents.RARITY, Rarity.COMMON);
        private ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;
        private boolean fireResistant;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) { return component(DataComponents.MAX_STACK_SIZE, maxStackSize); }

        /** Damageable with this many uses; such items do not stack. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties fireResistant() {
            // Only a flag on the item here; in Minecraft this sets a damage-resistance component,
            // so every stack carries it.
            this.fireResistant = true;
            return this;
        }

        /** The item's name key is "block.<ns>.<path>" instead of "item.<ns>.<path>". */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties equippable(EquipmentSlot slot) { return component(DataComponents.EQUIPPABLE, new Equippable(slot)); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }

    /** Where a tooltip is built; the stand-in needs nothing from it. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
