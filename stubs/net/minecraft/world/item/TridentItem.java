// Stand-in for Minecraft's TridentItem: the trident item kind, told apart by its class.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
