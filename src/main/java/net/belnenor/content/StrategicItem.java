/*
 * An item with no behaviour of its own beyond adding one translated tooltip line from its stored
 * key.
 */
package net.belnenor.content;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A campaign item; its tooltip line comes from its tooltip key. */
public class StrategicItem extends Item {
    private final String tooltipKey;

    public StrategicItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The same line is added whatever the stack or flag, and it is resolved by the client's
        // language at display time.
        tooltip.accept(Component.translatable(tooltipKey));
    }
}
