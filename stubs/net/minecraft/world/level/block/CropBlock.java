// Stand-in for Minecraft's CropBlock: a farm crop, told apart by its class.
package net.minecraft.world.level.block;

/**
 * Has no age here, so it never grows, unlike Minecraft's crops.
 */
public class CropBlock extends Block {
    public CropBlock(Properties properties) {
        super(properties);
    }
}
