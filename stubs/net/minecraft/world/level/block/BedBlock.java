// Stand-in for Minecraft's BedBlock: a bed that a player right-clicks to sleep in.
package net.minecraft.world.level.block;

/**
 * Has no part, facing, occupied state or block entity, unlike Minecraft's.
 */
public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
