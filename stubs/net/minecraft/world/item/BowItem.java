// Stand-in for Minecraft's BowItem: the bow item kind, told apart by its class.
package net.minecraft.world.item;

/**
 * No drawing or shooting, unlike Minecraft's bow.
 */
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
