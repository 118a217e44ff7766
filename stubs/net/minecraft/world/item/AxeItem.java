// Stand-in for Minecraft's AxeItem: the axe item kind, told apart by its class.
package net.minecraft.world.item;

/**
 * Cannot strip logs, unlike Minecraft's axe.
 */
public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
