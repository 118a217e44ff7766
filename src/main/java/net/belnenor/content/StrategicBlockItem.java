/*
 * Places its block like any BlockItem and adds one translated tooltip line, read from the key
 * given at construction.
 */
package net.belnenor.content;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** The item form of a strategic block; shows its tooltip line like StrategicItem. */
public class StrategicBlockItem extends BlockItem {
    private final String tooltipKey;

    public StrategicBlockItem(Block block, Item.Properties properties, String tooltipKey) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // This line is added for every stack and every tooltip flag. A key with no translation
        // shows as the raw key.
        tooltip.accept(Component.translatable(tooltipKey));
    }
}
