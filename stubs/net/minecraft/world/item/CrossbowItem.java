// Stand-in for Minecraft's CrossbowItem: the crossbow item kind, told apart by its class.
package net.minecraft.world.item;

/**
 * No loading or firing, unlike Minecraft's crossbow.
 */
public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
