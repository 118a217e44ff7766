// Stand-in for Minecraft's ShieldItem: the shield item kind, told apart by its class.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
